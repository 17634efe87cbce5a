/*
 * Orders a list of file entries for display: folders first, then files, each group sorted by its
 * showName with a Chinese-locale Collator. Names are split by type, sorted as strings, and then
 * each sorted name pulls its matching entries out of the input list into a new result list. The
 * caller's list is changed as a side effect, because matched entries are removed from it.
 * stringsEqual is a null-tolerant string comparison.
 */
package com.jieli.bluetooth;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileSorter {
	public static List<FileEntry> sortFileItems(List<FileEntry> fileItems) {
		// Null, empty or one-item lists come back as the same object, not a new list, and are left
		// unchanged.
		if(fileItems == null || fileItems.size() <= 1)
			return fileItems;
		
		// The Collator compares by locale rules rather than by char codes, so every showName must
		// be non-null when it is sorted.
		Collator collator = Collator.getInstance(Locale.CHINA);
		
		List<String> folderNames = new ArrayList<String>();
		List<String> fileNames = new ArrayList<String>();
		
		List<FileEntry> sortedItems = new ArrayList<FileEntry>();
		
		for(int i = 0; i < fileItems.size(); ++i)
		{
			FileEntry fileInfo = fileItems.get(i);
			if(fileInfo.isFolder())
				folderNames.add(fileInfo.showName);
			else
				fileNames.add(fileInfo.showName);
		}
		
		
		if(folderNames.size() > 0)
		{
			String[] folderNameArray = new String[folderNames.size()];
			folderNames.toArray(folderNameArray);
			Arrays.sort(folderNameArray, collator);
			
			for(int i = 0; i < folderNameArray.length; i ++)
			{
				// If two entries share a name, the first pass over that name moves both in their
				// input order, and the second pass over the duplicate name finds nothing left to
				// move.
				for(int k = 0; k < fileItems.size(); k ++)
				{
					FileEntry fileInfo = fileItems.get(k);
					if(fileInfo.folder && folderNameArray[i].equals(fileInfo.showName))
					{
						sortedItems.add(fileInfo);
						fileItems.remove(k);
						// Stepping k back after remove makes the loop revisit the element that
						// shifted into slot k. Without it, that element would be skipped.
						k--;
					}
				}
			}
		}
		
		if(fileNames.size() > 0)
		{
			String[] fileNameArray = new String[fileNames.size()];
			fileNames.toArray(fileNameArray);
			Arrays.sort(fileNameArray, collator);
			
			for(int i = 0; i < fileNameArray.length; i ++)
			{
				for(int k = 0; k < fileItems.size(); k ++)
				{
					FileEntry fileInfo = fileItems.get(k);
					if(!fileInfo.folder && fileNameArray[i].equals(fileInfo.showName))
					{
						sortedItems.add(fileInfo);
						fileItems.remove(k);
						k--;
					}
				}
			}
		}
		
		return sortedItems;
	}
	
	/**
	 * Returns true when both are null, or when a is non-null and equals b. For example, (null,
	 * "x") gives false.
	 */
	public static boolean stringsEqual(String a, String b) {
		return (a == null && b == null) || (a != null && a.equals(b));
	}
}
