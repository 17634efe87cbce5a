/*
 * Keeps a remote device's file listing as a flat list of FileEntry nodes, linked into a tree by
 * parentId and fileId and persisted through RemoteFileDatabase. addChildren stages a parent's
 * listed children with fresh random ids. commitNodes then merges them into that parent's existing
 * children, prunes children that vanished along with their descendants, saves the list and reloads
 * it sorted. Lookups and path builders walk parentId links upward. A separate part buffers ID3
 * data chunks per file and assembles them into a capped cache of Id3Info entries.
 */
package com.jieli.bluetooth;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * responsible tree structure management
 */
final class FileTreeManager {
	
	private Context context;
	private RemoteFileDatabase nodeStore;
	private List<FileEntry> nodes;
	private List<FileEntry> pendingNodes;
	private Random random;
	/**
	 * When set, the next addChildren discards the tree and reloads it from the store before
	 * staging.
	 */
	private boolean busy;
	private boolean initialized;
	private List<byte[]> id3Buffers;
	private String currentFileName;
	private int currentFileId;
	private List<Id3Info> id3Infos;
	/**
	 * Parent whose children are being staged and committed; mergePending works on this node's
	 * children, so addChildren or commitNodes must have set it first.
	 */
	private FileEntry currentNode;
	
	public FileTreeManager(Context context) {
		this.context = null;
		nodeStore = null;
		random = new Random();
		busy = false;
		initialized = false;
		
		this.context = context;
		
		nodeStore = new RemoteFileDatabase(this.context);
		loadNodes();
	}

	/**
	 * Removes every node whose id is in parentIds, together with all its descendants, and appends
	 * each removed child's id to the caller's list. An id leaves the list once its own node is
	 * gone. Passes repeat until one queues no child, capped at the starting node count. Example:
	 * ids [5] over nodes 5, 7 (parent 5) and 9 (parent 7): while handling 5, the first pass
	 * removes 5 and 7 and then 9 while handling the queued 7; a second pass finds nothing and
	 * stops.
	 */
	private void pruneNodes(List<Integer> parentIds) {
		if (parentIds == null)
			return;
    	
		if (parentIds.size() <= 0) return;
		if (nodes.size() <= 0) return;
			
		int recursiveGuard = nodes.size();

		// loop and check recursive detection
		do {
			boolean modified = false;

			for (int i = 0; i < parentIds.size(); i++) {
				int parentId = parentIds.get(i);
	
				boolean deleted = false;

				for (int j = 0; j < nodes.size(); j++) {
					FileEntry node = nodes.get(j);

					if (node.parentId == parentId) {
						parentIds.add(node.fileId);
						nodes.remove(j);
						j--;
						modified = true;
					}
					
					if (node.fileId == parentId) {
						nodes.remove(j);
						j--;
						deleted = true;
					}
				}
				
				// The inner scan covers the whole list, so every child of this id has already been
				// queued.
				if (deleted) {
					parentIds.remove(i);
					i--;
				}
			}

			if (!modified) break;
		} while ((recursiveGuard--) > 0);	
	}
	
	/**
     * load nodes from db
     */
    private void loadNodes(){
		nodeStore.openDatabase();
    	nodes = nodeStore.loadFileItems();

    	// An empty or missing stored tree becomes a single root entry, saved at once so the store
    	// and the list agree.
    	if (nodes == null || nodes.size() <= 0) {
    		nodes = new ArrayList<FileEntry>();
    		FileEntry root = FileEntry.createRoot();
    		nodes.add(root);
            nodeStore.saveFileItems(nodes);
    	}
        clearNewFlags();
    }
    
	/**
	 * Clears both in-memory lists and the stored items before loading again, reopening the
	 * database if it was closed; an empty result is replaced by a saved root as in loadNodes.
	 */
	private void reloadNodes() {
		nodes.clear();
		pendingNodes.clear();    
		if(!RemoteFileDatabase.isDatabaseOpen()){
			nodeStore.openDatabase();
		}
		nodeStore.clearFileItems();
		nodes = nodeStore.loadFileItems();
		
		if (nodes == null || nodes.size() <= 0) {
			nodes = new ArrayList<FileEntry>();
			FileEntry root = FileEntry.createRoot();
			nodes.add(root);
			nodeStore.saveFileItems(nodes);
		} 
		clearNewFlags();
	}

	/**
	 * Draws random ints until one is used neither as a fileId nor as a parentId anywhere in the
	 * list.
	 */
	private int generateUniqueId() {
		boolean found;
		
		while (true) {
			int id = random.nextInt();
			found = false;

			for (int i = 0; i < nodes.size(); i++) {
				FileEntry node = nodes.get(i);
				
				if (node.fileId == id || node.parentId == id) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				return id;
			}
		}
	}
	/**
	 * get children items of parent item
	 */
	public List<FileEntry> getChildren(int parentId) {		
		List<FileEntry> children;
    	children = new ArrayList<FileEntry>();
    	
    	if (nodes != null) {
    		for (int i = 0; i < nodes.size(); i++) {
    			FileEntry node = nodes.get(i);
    			
    			if (node.parentId == parentId) {
    				children.add(node);
    			}
    		}
    	}
    	
    	return children;
	}
	/**
	 * add children items of parent item
	 */
	public void addChildren(int parentId, List<FileEntry> children) {
		if (currentNode == null || currentNode.fileId != parentId) {
        	currentNode = findNode(parentId);
        }

		if (currentNode == null)
			return;

    	if (children == null || children.size() <= 0)
			return;

    	// Staged children accumulate across calls for the same parent. The first batch, or a batch
    	// for a different parent, starts a new list. This runs before the busy reload, which
    	// clears pendingNodes and needs it non-null.
    	if (pendingNodes == null || pendingNodes.size() <= 0 ||
    		pendingNodes.get(0).parentId != currentNode.fileId) {
			pendingNodes = new ArrayList<FileEntry>();
		}

        if (isBusy()) {
        	reloadNodes();
        	setBusy(false);
        }
    	
    	// Incoming ids are overwritten; the children join the tree only when commitNodes runs.
    	for (int i = 0; i < children.size(); i++) {
    		FileEntry item = children.get(i);
			item.parentId = parentId;
			item.fileId = generateUniqueId();
			pendingNodes.add(item);
    	}
	}
	/**
	 * set busy flag
	 */
	public synchronized void setBusy(boolean busy) {
    	this.busy = busy;
    	return;
	}
	/**
	 * @return the flag of Busy
	 */
	public boolean isBusy() {
    	return busy;
	}
	/**
	 * stores the crc on the last child of the parent item and marks it as visited
	 * @return true if such a child was found
	 */
	public boolean confirmPath(int /*FileId*/parentId, short crc) {
		new Exception("confirmPathCRC").printStackTrace();
		// Scans from the end, so among several children of parentId only the last one in list
		// order gets the crc and the visit mark.
		for (int i = nodes.size() - 1; i >= 0; i--) {
    		FileEntry node = nodes.get(i);
    		if (node.parentId == parentId) {
    			node.subItemsCrc = crc;
    			node.isJustVisit = true;
        		return true;
    		}
    	}

    	return false;
	}
	/**
	 * add id3info to list
	 */
	public boolean addId3Info(String fileName, int fileId, byte[] data) {
		// Chunks for the same name and id as the previous call are appended. A different file
		// first assembles the previous file's chunks into the cache. On the first call
		// currentFileName is null, so that assembly returns null and caches nothing.
		if (currentFileName != null && currentFileName.equals(fileName) && currentFileId == fileId) {
			if (id3Buffers == null) {
				id3Buffers = new ArrayList<byte[]>();
			}

			id3Buffers.add(data);
		} else {
			assembleId3Info(currentFileName, currentFileId);
			currentFileName = fileName;
			currentFileId = fileId;
			Log.e("AppDataAdapter","addId3InfoReceiveBuf  filename =" + fileName);
			id3Buffers = new ArrayList<byte[]>();
			id3Buffers.add(data);
		}

		return true;
	}

	/**
	 * Returns null unless the arguments match the file being buffered. Each chunk loses its first
	 * 4 bytes, and chunks of 4 bytes or fewer are skipped, so chunks of 10 and 7 bytes give 6 + 3
	 * = 9 bytes. The buffers are kept, so a later call rebuilds from every chunk so far.
	 */
	public byte[] assembleId3Info(String fileName, int fileId) {
		byte[] data = null;
		int i;

		if (id3Buffers == null || 
			currentFileName == null || !currentFileName.equals(fileName) ||
			currentFileId != fileId) {
			return null;
		}

		int dataLength = 0;
		for (i = 0; i < id3Buffers.size(); i++) {
				byte[] buf = id3Buffers.get(i);
				if (buf != null && buf.length > 4) {
					dataLength += buf.length - 4;
				}
		}

		data = new byte[dataLength];

		int pos = 0;
		for (i = 0; i < id3Buffers.size(); i++) {
			byte[] buf = id3Buffers.get(i);
			if (buf != null && buf.length > 4) {
			    System.arraycopy(buf, 4, data, pos, buf.length - 4);
			    pos += buf.length - 4;
			}
		}
		if(id3Infos != null) {
			for (i = 0; i < id3Infos.size(); i++) {
				Id3Info info = id3Infos.get(i);
				Log.e("AppDataAdapter","updateId3InfoBufList  info.mFileName =" + info.fileName);
			    if (info.fileName.equals(fileName) && info.fileId == fileId) {
			    	info.data = data;
			    	return data;
			    }
			}
		} else {
			id3Infos = new ArrayList<Id3Info>();
		}	    
		// Removal happens only above 500 entries, so the cache holds 501 after the add: 500 grows
		// to 501, and 501 drops one and returns to 501.
		if (id3Infos.size() >500) {
			id3Infos.remove(0);
		}	
		Id3Info id3Info = new Id3Info(currentFileName, currentFileId, data);
		id3Infos.add(id3Info);
		
		return data;
	}
	/**
	 * search id3info by filename and id
	 */
	public Id3Info findId3Info(String fileName, int fileId) {
		if(id3Infos != null) {
			for (int i = 0; i < id3Infos.size(); i++) {
				Id3Info info = id3Infos.get(i);
				if (info.fileName.equals(fileName) && info.fileId == fileId) {
					return info;
				}
			}
		}
	    
	    return null;
	}
	/**
	 * find the root node
	 */
	public FileEntry findRootNode() {
		// Starts from the first list entry and follows parents until one has parentId -1 or its
		// parent is missing.
		if (nodes == null || nodes.size() <= 0)
			return null;
		
    	FileEntry node = nodes.get(0);
    	FileEntry parent;

    	while (node.parentId != -1) {
    		parent = findNode(node.parentId);

    		if (parent == null)
    			return node;

    		node = parent;
    	}

    	return node;
	}
	/**
	 * find node by id
	 */
	public FileEntry findNode(int fileId) {
		FileEntry node;

		if (nodes == null)
			return null;
    	
    	for (int i = 0; i < nodes.size(); i++) {
    		node = nodes.get(i);	
    		if (node.fileId == fileId) {
    			return node;
    		}
    	}
    	
    	// An unlisted id 0 yields a newly created root that is not added to nodes.
    	if (fileId == 0) {
    		return FileEntry.createRoot();
    	}
    	
    	return null;
    }
	/**
	 * build path string
	 */
	public String buildPath(int fileId) {
    	// Each name is prepended with a trailing slash, and the walk stops before adding the entry
    	// whose parentId is -1. For C under B under root R, the walk gives "C/", then "B/C/", then
    	// stops at R.
    	FileEntry node = findNode(fileId);
    	String path = "";
    	
    	while (node != null) {
    		path = node.showName.trim() + "/" + path;
    		node = findNode(node.parentId);
    		
    		if (node == null || node.parentId == -1) {
    			break;
    		}
    	}

    	return path;
    }
    
	public void clearNewFlags() {
    	for (int i = nodes.size() - 1; i >= 0; i--) {
    		FileEntry item = nodes.get(i);
    		
    		if (item.isFolder()) {
    			item.isJustVisit = false;
    		}
    	}
    }

	/**
	 * builds the UTF-16LE path of the item from its raw names, shortening paths longer than 500 bytes
	 */
	public byte[] buildPathBytes(int fileId) {
    	// Fills the buffer right to left from the item up through its parents. Each node adds a
    	// 2-byte separator, the rawData bytes after the first 6, and then rawData[1] in front of
    	// them. The walk stops at a node with fewer than 6 raw bytes or when the next piece would
    	// not fit.
    	byte buffer[] = new byte[1024];
    	byte separator[] = {'/', 0};
		try {
			separator = "/".getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	int start = buffer.length, j;
    	FileEntry node;
    	
    	node = findNode(fileId);
    	
    	while (node != null) {
    		if (node.rawData == null || node.rawData.length < 6 ||
    			start < separator.length + (node.rawData.length - 6) + 1) {
    			break;
    		}
    		System.arraycopy(separator, 0, buffer, start - separator.length, separator.length);
    		start -= separator.length;

    		System.arraycopy(node.rawData, 6, 
    			buffer, 
    			start - (node.rawData.length - 6), 
    			node.rawData.length - 6);
    		start -= node.rawData.length - 6;
    		buffer[start - 1] = node.rawData[1];
    		start--;
    		node = findNode(node.parentId);

    		if (start < 0) {
    			break;
    		}
    	}

    	// Drops the first separator written, which sits at the very end. One node with 10 raw
    	// bytes leaves start at 1024 - 2 - 4 - 1 = 1017, giving 5 bytes: rawData[1] and 4 name
    	// bytes.
    	int resultLength = Math.max(0, buffer.length - start - separator.length);
    	byte result[] = new byte[resultLength];
    	System.arraycopy(buffer, start, result, 0, resultLength);

    	// Shortening needs a marker of three UTF-16LE dots and two zero bytes, with byte 10 after
    	// it being a slash, zero or past the end. The bytes from keep up to the marker are cut,
    	// where keep is 500 minus the marker-to-end length. A cut with keep of 2 or less, or with
    	// a separator ending inside it, is skipped. If no marker qualifies, the full path is
    	// returned.
    	if (result.length > 500) {
    		byte ellipsisMarker[] = {'.', 0, '.', 0, '.', 0, 0, 0};
    		
    		for (start = 0; start < result.length; start++) {
	    		for (j = 0; j < ellipsisMarker.length; j++) {
	    			if (start + j >= result.length || result[start + j] != ellipsisMarker[j]) 
	    				break;
	    		}
	    		
	    		if (j >= ellipsisMarker.length) {
	    			if (start + 10 < result.length && 
	    				(result[start + 10] != '/' && result[start + 10] != 0)) {
	    				continue;
	    			}    			
	    			
	    			int leftLength = result.length - start;
	    			int keep = 500 - leftLength;
	    			if (keep <= 2)
	    				continue;
	    			
	    			for (j = start; j > keep && j < result.length; j--) {
	    				if (result[j] == 0 && result[j - 1] == '/')
	    					break;
	    			}
	    				
	    			if (j > keep)
	    				continue;
	    			
	    			// keep is made to differ from start by an even amount, so the splice stays on
	    			// 2-byte UTF-16LE boundaries.
	    			if ((start - keep) % 2 == 1) {
	    				keep++;
	    			}
	    				
	    			// Example: 600 bytes with the marker at 550 give leftLength 50 and keep 450,
	    			// so the first 450 bytes plus the last 50 make 500 bytes.
	    			byte shortened[] = new byte[leftLength + keep];
	    			System.arraycopy(result, 0, shortened, 0, keep);
	    			System.arraycopy(result, start, shortened, keep, leftLength);
	    			
	    			return shortened;
	    		}
    		}
    	}
    	
    	return result;
    }
	
	public List<FileEntry> getChildNodes(int parentId) {
		return getChildren(parentId);
	}

    /**
     * Existing children of currentNode are matched to staged ones by FileEntry.isSameEntry on raw
     * data. A match keeps the existing node, with its fileId and subtree, takes the staged
     * fileNumber and rawData, and leaves staging. An unmatched existing child is pruned with its
     * descendants. The remaining staged children are appended as new nodes.
     */
    public void mergePending(int /*FileId*/fileId) {
    	if (pendingNodes == null)
    		return;

    	FileEntry node, pendingNode;
    	List<Integer> parentIds;
    	
    	parentIds = new ArrayList<Integer>();
    	
    	for (int i = 0; i < nodes.size(); i++) {
    		node = nodes.get(i);
    		if (node.parentId == currentNode.fileId) {
    			boolean found = false;

    			for (int j = 0; j < pendingNodes.size(); j++) {
    				pendingNode = pendingNodes.get(j);

    				if (FileEntry.isSameEntry(node.rawData, pendingNode.rawData)) {
    					node.fileNumber = pendingNode.fileNumber;
    					node.rawData = pendingNode.rawData;
    					pendingNodes.remove(j);
    					j--;

    					found = true;
    				}
    			}
    			
    			if (!found) {
    				parentIds.add(node.fileId);
    			}
    		}
    	}

		nodes.addAll(pendingNodes);
		pendingNodes.clear();
    		
		pruneNodes(parentIds);
	}
    
    /**
     * Merges, saves the whole list and replaces it with the stored items sorted by FileSorter.
     * currentNode is then looked up in the new list and marked again, so later calls use an entry
     * of the current list. An unknown fileId commits nothing.
     */
    public void commitNodes(int /*FileId*/fileId) {
    	if (currentNode == null || currentNode.fileId != fileId) {
    		currentNode = findNode(fileId);
	    	if(currentNode == null)
	    		return;
    	}
    	 currentNode.isJustVisit = true;

    	mergePending(fileId);
    	
   
    	
        nodeStore.saveFileItems(nodes);
        nodes = FileSorter.sortFileItems(nodeStore.loadFileItems());
    	currentNode = findNode(fileId);
    	if(currentNode != null){
    		currentNode.isJustVisit = true;
    	}
    }

	/**
	 * Clears the visit mark on the node and all its descendants, using the same queue-and-repeat
	 * walk as pruneNodes. Nodes stay in place here, so visited ensures each index is handled once.
	 */
	public void clearSubtreeFlags(int fileId) {
    	if (nodes.size() <= 0)
        	return;
    	
    	List<Integer> parentIds;
    	boolean[] visited = new boolean[nodes.size()];
    	FileEntry node;
    	int recursiveGuard;
    	
    	for (int i = 0; i < visited.length; i++) {
    		visited[i] = false;
    	}
    	
		parentIds = new ArrayList<Integer>();
		parentIds.add(fileId);

		recursiveGuard = nodes.size();

		// loop and check recursive detection
		do {
			boolean modified = false;

			for (int i = 0; i < parentIds.size(); i++) {
				int parentId = parentIds.get(i);
	
				boolean deleted = false;

				for (int j = 0; j < nodes.size(); j++) {
					if (visited[j])
						continue;
					
					node = nodes.get(j);

					if (node.parentId == parentId) {
						parentIds.add(node.fileId);
						visited[j] = true;
						node.isJustVisit = false;
						modified = true;
					}
					
					if (node.fileId == parentId) {
						visited[j] = true;
						node.isJustVisit = false;
						deleted = true;
					}
				}
				
				if (deleted) {
					parentIds.remove(i);
					i--;
				}
			}

			if (!modified) break;
		} while ((recursiveGuard--) > 0);	
	}
    
    @Override
    protected void finalize()    {    
    	nodeStore.closeDatabase();
    	
    }
    
    
}
