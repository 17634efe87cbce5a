/*
 * Shows a dialog fragment whose look and behaviour come from a DialogBuilder, attached by build().
 * onCreateView picks a whole layout resource, a custom view placed in the default container, or
 * the default container filled with title, content and buttons. onStart then dims the background,
 * sizes the window from the builder's ratios and applies cancelable. The builder is parcelled in
 * onSaveInstanceState and read back in onCreateView. Views and listeners are written as null, so a
 * recreated dialog loses them, along with the size ratios and the progress flag, which are not
 * parcelled.
 */
package com.jieli.dialog;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jieli.resources.listener.FragmentViewListener;

public class CommonDialog extends DialogFragment {
    /**
     * Null until build() assigns it or onCreateView restores it from saved state.
     */
    private DialogBuilder builder;
    /**
     * Used as the log tag in onDestroyView.
     */
    private String simpleName = getClass().getSimpleName();
    /**
     * Set only in show(FragmentManager, String) and cleared in onDismiss.
     */
    private boolean showing = false;

    public static DialogBuilder newBuilder() {
        return new DialogBuilder();
    }

    /**
     * Gives 0 when getContext() is null, and any non-negative ratio then yields 0 pixels.
     */
    private int getScreenWidth() {
        return getContext() == null ? 0 : getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Like getScreenWidth: gives 0 without a context.
     */
    private int getScreenHeight() {
        return getContext() == null ? 0 : getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public DialogBuilder getBuilder() {
        return builder;
    }

    public boolean isShowing() {
        return showing;
    }

    private void bindTitle(View view) {
        // With an empty title, the title view keeps whatever visibility the layout gives it.
        if (!TextUtils.isEmpty(builder.title)) {
            TextView tvTitle = (TextView) view.findViewById(Resources.Id.tv_title);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(builder.title);
            // -2 is the builder's default and means the layout's own colour is kept; the same rule
            // applies to every colour field.
            if (builder.titleColor != -2)
                tvTitle.setTextColor(builder.titleColor);
        }
    }

    /**
     * 中间的内容
     */
    private void bindContent(View view) {
        RelativeLayout dialogContentContainer = null;
        // Precedence is contentView, then contentLayoutRes, then plain text and/or progress. The
        // container is only looked up for the first two, and stays null in the text case.
        if (builder.contentView != null || builder.contentLayoutRes != 0) {
            dialogContentContainer = (RelativeLayout) view.findViewById(Resources.Id.dialog_content_container);
            dialogContentContainer.setVisibility(View.VISIBLE);
            dialogContentContainer.removeAllViews();
        }
        /*
         * 添加自定义布局view
         */
        if (builder.contentView != null) {
            // addView throws if the child already has a parent, so the view is detached first.
            // removeAllViews also clears any siblings in that old parent.
            ViewGroup parent = (ViewGroup) builder.contentView.getParent();
            if (parent != null)
                parent.removeAllViews();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            dialogContentContainer.addView(builder.contentView, params);

            /*
             * 用户资源动态id
             */
        } else if (builder.contentLayoutRes != 0) {
            // Passing the container as root with attachToRoot false gives the view
            // RelativeLayout.LayoutParams without adding it, which the cast on the next line
            // relies on.
            View contentView = LayoutInflater.from(getContext()).inflate(builder.contentLayoutRes, dialogContentContainer, false);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentView.setLayoutParams(lp);
            dialogContentContainer.addView(contentView);
        } else if (!TextUtils.isEmpty(builder.content) || builder.showProgress) {/*
                                                                                 * 使用默认的View，只设置TextView的text
                                                                                 */
            view.findViewById(Resources.Id.content_parent).setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(builder.content)) {
                TextView tvContent = (TextView) view.findViewById(Resources.Id.tv_content);
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText(builder.content);
                // Gravity defaults to Gravity.CENTER in the builder.
                tvContent.setGravity(builder.gravity);

                if (builder.contentTextColor != -2)
                    tvContent.setTextColor(builder.contentTextColor);
            }
            view.findViewById(Resources.Id.progressBar).setVisibility(builder.showProgress ? View.VISIBLE : View.GONE);

        }
    }

    private void bindButtons(View view) {
        final TextView tvLeft = (TextView) view.findViewById(Resources.Id.tv_left);
        final TextView tvRight = (TextView) view.findViewById(Resources.Id.tv_right);
        // With no text on either side, the whole button bar and its separating line are hidden.
        if (TextUtils.isEmpty(builder.leftText) && TextUtils.isEmpty(builder.rightText)) {
            view.findViewById(Resources.Id.dialog_notify_ll).setVisibility(View.GONE);
            view.findViewById(Resources.Id.line_id).setVisibility(View.GONE);

        } else {
            view.findViewById(Resources.Id.dialog_notify_ll).setVisibility(View.VISIBLE);
            view.findViewById(Resources.Id.line_id).setVisibility(View.VISIBLE);

            // Colours are applied to both buttons even when one of them stays hidden.
            if (builder.leftTextColor != -2)
                tvLeft.setTextColor(builder.leftTextColor);
            if (builder.rightTextColor != -2)
                tvRight.setTextColor(builder.rightTextColor);

            if (!TextUtils.isEmpty(builder.leftText) && TextUtils.isEmpty(builder.rightText)) {
                tvLeft.setVisibility(View.VISIBLE);
                tvLeft.setText(builder.leftText);

            } else if (TextUtils.isEmpty(builder.leftText) && !TextUtils.isEmpty(builder.rightText)) {
                tvRight.setVisibility(View.VISIBLE);
                tvRight.setText(builder.rightText);

            } else if (!TextUtils.isEmpty(builder.leftText) && !TextUtils.isEmpty(builder.rightText)) {
                tvRight.setVisibility(View.VISIBLE);
                tvRight.setText(builder.rightText);

                view.findViewById(Resources.Id.divider_id).setVisibility(View.VISIBLE);
                tvLeft.setVisibility(View.VISIBLE);
                tvLeft.setText(builder.leftText);
            }

            // Listeners are attached to both buttons whatever their visibility. A null listener
            // makes the click do nothing, and the dialog is handed to the listener rather than
            // dismissed here.
            tvLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (builder.leftListener != null) {
                        builder.leftListener.onClick(v, CommonDialog.this);
                    }
                }
            });
            tvRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (builder.rightListener != null) {
                        builder.rightListener.onClick(v, CommonDialog.this);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The builder is restored only when none is attached, as when the fragment is recreated
        // from saved state. A builder must be present past this point, because the default branch
        // reads its fields.
        if (builder == null && savedInstanceState != null && savedInstanceState.getParcelable("builder") != null)
            builder = (DialogBuilder) savedInstanceState.get("builder");
        // Precedence is layoutRes, then customView, then the default container. With layoutRes,
        // bindViews is not called, so title, content and buttons from the builder are ignored.
        if (builder != null && builder.layoutRes != 0) {
            view = inflater.inflate(builder.layoutRes, container, false);
        } else if (builder != null && builder.customView != null) {
            view = inflater.inflate(Resources.Layout.dialog_container, container, false);
            ViewGroup dialogContainer = (ViewGroup) view.findViewById(Resources.Id.ll_dialog_container);
            dialogContainer.removeAllViews();
            ViewGroup customViewParent = (ViewGroup) builder.customView.getParent();
            if (customViewParent != null)
                customViewParent.removeAllViews();
            dialogContainer.addView(builder.customView);
        } else {
            view = inflater.inflate(Resources.Layout.dialog_container, container, false);
            bindViews(view);
        }
        // Removes the platform title bar. This must be requested before the dialog's content is
        // set, which DialogFragment does after onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return view;

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Marked as showing before the commit, so isShowing is true even before the fragment is
        // attached.
        showing = true;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Allowing state loss means showing after the activity has saved its state does not throw,
        // but the add may be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Uses dismissAllowingStateLoss for the same reason show commits allowing state loss.
        super.dismissAllowingStateLoss();
    }

    /**
     * 绑定View
     * 
     * @param view 用来绑定在Dilog的布局
     */
    public void bindViews(View view) {
        // Only the container's background is recoloured; the window itself is made transparent in
        // onStart.
        if (builder.backgroundColor != -2)
            view.findViewById(Resources.Id.ll_dialog_container).setBackgroundColor(
                    builder.backgroundColor);

        // 标题
        bindTitle(view);

        // 中间内容
        bindContent(view);

        // 底下按钮
        bindButtons(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();

            // Zero means no animation was set, and the window keeps its default.
            if (builder.windowAnimations != 0)
                attributes.windowAnimations = builder.windowAnimations;
            if (builder.heightRatio >= 0)
                ;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the builder so onCreateView can rebuild the dialog after recreation.
        outState.putParcelable("builder", builder);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Dims what is behind the dialog to half strength.
            attributes.dimAmount = 0.5f;
            attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // A negative ratio (the default -1) wraps content. Otherwise size = ratio × screen
            // pixels, truncated: a widthRatio of 0.8 on a 1080-pixel-wide screen gives (int) 864.0
            // = 864.
            attributes.width = builder.widthRatio < 0 ? WindowManager.LayoutParams.WRAP_CONTENT
                    : (int) (builder.widthRatio * getScreenWidth());
            attributes.height = builder.heightRatio < 0 ? WindowManager.LayoutParams.WRAP_CONTENT
                    : (int) (builder.heightRatio * getScreenHeight());

            // A transparent root lets only the layout's own background show around the content.
            window.getDecorView().getRootView().setBackgroundColor(Color.TRANSPARENT);
            window.setAttributes(attributes);
            // Reapplied on every start from the builder's current value.
            setCancelable(builder.cancelable);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(simpleName, "-------------------onDestroyView");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared before the superclass handles the dismissal.
        showing = false;
        super.onDismiss(dialog);
    }

    public static class DialogBuilder implements Parcelable {
        public DialogBuilder() {

        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a change to either method
         * must be mirrored in the other. widthRatio, heightRatio and showProgress are not in the
         * parcel, so after a restore they return to -1, -1 and false.
         */
        protected DialogBuilder(Parcel in) {
            this.windowAnimations = in.readInt();
            this.layoutRes = in.readInt();
            // This and the other view and listener slots come back null, because writeToParcel
            // writes null into them.
            this.customView = in.readParcelable(View.class.getClassLoader());
            this.title = in.readString();
            this.leftText = in.readString();
            this.rightText = in.readString();
            this.content = in.readString();
            this.titleColor = in.readInt();
            this.leftTextColor = in.readInt();
            this.rightTextColor = in.readInt();
            this.contentTextColor = in.readInt();
            this.gravity = in.readInt();
            this.contentLayoutRes = in.readInt();
            this.contentView = in.readParcelable(View.class.getClassLoader());
            this.backgroundColor = in.readInt();
            this.cancelable = in.readByte() != 0;
            this.leftListener = in.readParcelable(FragmentViewListener.class.getClassLoader());
            this.rightListener = in.readParcelable(FragmentViewListener.class.getClassLoader());
        }

        public DialogBuilder setRightListener(
                FragmentViewListener rightListener) {
            this.rightListener = rightListener;
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Each call creates a new fragment, and all of them share this same builder object.
         */
        public CommonDialog build() {
            CommonDialog fragment = new CommonDialog();
            fragment.builder = this;
            return fragment;
        }

        /**
         * 设置左边的点击事件
         */
        public DialogBuilder setLeftListener(FragmentViewListener leftListener) {
            this.leftListener = leftListener;
            return this;
        }

        /**
         * 设置内容
         */
        public DialogBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        public DialogBuilder setLeftText(String leftText) {
            this.leftText = leftText;
            return this;
        }

        /**
         * 设置右边的文字
         */
        public DialogBuilder setRightText(String rightText) {
            this.rightText = rightText;
            return this;
        }

        private int windowAnimations;
        private int layoutRes;
        private View customView;
        private String title;
        private String leftText, rightText, content;
        /**
         * Each -2 colour means no colour was set; bindTitle, bindContent, bindButtons and
         * bindViews skip -2.
         */
        private int titleColor = -2;
        private int leftTextColor = -2;
        private int rightTextColor = -2;
        private int contentTextColor = -2;
        private int gravity = Gravity.CENTER;
        private int contentLayoutRes;
        private View contentView;
        private int backgroundColor = -2;
        /**
         * Negative ratios mean wrap content; otherwise each is the fraction of screen width or
         * height used in onStart.
         */
        private float widthRatio = -1.0f;
        private float heightRatio = -1.0f;
        private boolean cancelable = true;
        private boolean showProgress = false;
        private FragmentViewListener leftListener, rightListener;

        public static final Parcelable.Creator<DialogBuilder> CREATOR = new Parcelable.Creator<DialogBuilder>() {
            @Override
            public DialogBuilder createFromParcel(Parcel source) {
                return new DialogBuilder(source);
            }

            @Override
            public DialogBuilder[] newArray(int size) {
                return new DialogBuilder[size];
            }
        };

        @Override
        public int describeContents() {
            // 0 means the parcel carries no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.windowAnimations);
            dest.writeInt(this.layoutRes);
            // Views cannot be parcelled; keep the slot the reader expects
            dest.writeParcelable(null, flags);
            dest.writeString(this.title);
            dest.writeString(this.leftText);
            dest.writeString(this.rightText);
            dest.writeString(this.content);
            dest.writeInt(this.titleColor);
            dest.writeInt(this.leftTextColor);
            dest.writeInt(this.rightTextColor);
            dest.writeInt(this.contentTextColor);
            dest.writeInt(this.gravity);
            dest.writeInt(this.contentLayoutRes);
            // Writes null for contentView so the reader's slot order holds.
            dest.writeParcelable(null, flags);
            dest.writeInt(this.backgroundColor);
            dest.writeByte(this.cancelable ? (byte) 1 : (byte) 0);
            // The two listeners are written as null as well, so button clicks do nothing after a
            // restore.
            dest.writeParcelable(null, flags);
            dest.writeParcelable(null, flags);
        }
    }
}
