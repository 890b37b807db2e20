/*
 * A LinearLayout that keeps a single RadioButton selection, taking buttons either as direct
 * children or inside child view groups. checkedId holds the selection. check, addView and
 * CheckedChangeDispatcher each uncheck the old button under the updatingChecked guard and then
 * pass the new id to setCheckedId, which is the one place that calls CheckedChangeCallback.
 * HierarchyChangeDelegate wires each added button to the group's listeners and forwards hierarchy
 * events to any listener the caller sets. Optionally, a click on the already checked button
 * reports it again.
 */
package com.bratalia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class IRadioGroup extends LinearLayout {
    /**
     * -1 means nothing is checked; any other value is the id of the checked RadioButton.
     */
    private int checkedId = -1;

    private CheckedChangeCallback checkedChangeCallback;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * Set while this class changes buttons itself, so CheckedChangeDispatcher ignores the
     * resulting checked-change events instead of re-entering.
     */
    private boolean updatingChecked = false;

    private HierarchyChangeDelegate hierarchyListener;

    public IRadioGroup(Context context) {
        super(context);
        // 1 selects vertical orientation; the XML constructor leaves orientation to the
        // attributes.
        setOrientation(1);
        initListeners();
    }

    public IRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private boolean sameCheckedEnabled = false;

    public void setSameCheckedEnable(boolean sameChecked) {
        this.sameCheckedEnabled = sameChecked;
    }

    private OnClickListener childClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int clickCheckedId = v.getId();
            // A click on the button that is already checked changes no checked state, so with this
            // option on the callback is fired again here with the same id.
            if (sameCheckedEnabled && v instanceof RadioButton && clickCheckedId == checkedId) {
                setCheckedId(clickCheckedId);
            }
        }
    };

    private void initListeners() {
        checkedChangeListener = new CheckedChangeDispatcher();
        hierarchyListener = new HierarchyChangeDelegate();
        // super is called directly because this class's own override only stores a delegate.
        super.setOnHierarchyChangeListener(hierarchyListener);
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        // The internal listener stays installed; the caller's listener is called from it after the
        // buttons have been wired.
        hierarchyListener.delegate = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Buttons found checked by addView during inflation set checkedId; this re-applies that
        // check and notifies the callback once inflation has finished.
        if (checkedId != -1) {
            updatingChecked = true;
            setChildChecked(checkedId, true);
            updatingChecked = false;
            setCheckedId(checkedId);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        // Runs before super.addView, so a checked child unchecks the previous one and takes over
        // checkedId before onChildViewAdded attaches listeners.
        if (child instanceof RadioButton) {
            final RadioButton button = (RadioButton) child;
            if (button.isChecked()) {
                updatingChecked = true;
                if (checkedId != -1) {
                    setChildChecked(checkedId, false);
                }
                updatingChecked = false;
                setCheckedId(button.getId());
            }
        } else if (child instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) child;
            final RadioButton button = findRadioButton(group);
            if (button != null && button.isChecked()) {
                updatingChecked = true;
                if (checkedId != -1) {
                    setChildChecked(checkedId, false);
                }
                updatingChecked = false;
                setCheckedId(button.getId());
            }
        }
        super.addView(child, index, params);
    }


    /**
     * Returns the last RadioButton among the group's direct children, or null if there is none.
     */
    public RadioButton findRadioButton(ViewGroup group) {
        RadioButton radioButton = null;
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            if (group.getChildAt(i) instanceof RadioButton) {
                radioButton = (RadioButton) group.getChildAt(i);
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                findRadioButton((ViewGroup) group.getChildAt(i));
            }
        }
        return radioButton;
    }

    public void check(int id) {
        // don't even bother
        if (id != -1 && (id == checkedId)) {
            return;
        }

        // Example: with 5 checked, check(7) unchecks 5 and checks 7 while the guard is set, so the
        // dispatcher ignores both changes, and setCheckedId then notifies once with 7.
        updatingChecked = true;
        if (checkedId != -1) {
            setChildChecked(checkedId, false);
        }

        if (id != -1) {
            setChildChecked(id, true);
        }
        updatingChecked = false;

        setCheckedId(id);
    }

    /**
     * Every change of selection ends here, so the callback fires even when id equals the previous
     * value.
     */
    public void setCheckedId(int id) {
        checkedId = id;
        if (checkedChangeCallback != null) {
            checkedChangeCallback.onCheckedChanged2(this, checkedId);
        }
    }

    /**
     * Updates the id without touching any button or calling the callback.
     */
    public void setCheckedIdWithoutNotify(int id) {
        checkedId = id;
    }

    private void setChildChecked(int id, boolean checked) {
        // findViewById searches the whole subtree, so buttons nested inside child groups are found
        // too.
        View view = findViewById(id);
        if (view != null && view instanceof RadioButton) {
            ((RadioButton) view).setChecked(checked);
        }
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void setOnCheckedChangeListener(CheckedChangeCallback callback) {
        this.checkedChangeCallback = callback;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new IRadioGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Parameters of any other type fail this check, so ViewGroup converts them through
        // generateLayoutParams.
        return p instanceof IRadioGroup.LayoutParams;
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public interface CheckedChangeCallback {

        void onCheckedChanged2(IRadioGroup group, int checkedId);
    }

    private class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton checkView, boolean isChecked) {
            // A user tap checks the new button first; this then unchecks the old one under the
            // guard and records the tapped id.
            if (!updatingChecked) {
                updatingChecked = true;
                if (checkedId != -1) {
                    setChildChecked(checkedId, false);
                }
                updatingChecked = false;

                int viewId = checkView.getId();
                setCheckedId(viewId);
            }
        }
    }

    private class HierarchyChangeDelegate implements ViewGroup.OnHierarchyChangeListener {
        private ViewGroup.OnHierarchyChangeListener delegate;

        @Override
        public void onChildViewAdded(View parent, View child) {
            if (parent == IRadioGroup.this && child instanceof RadioButton) {
                final RadioButton button = (RadioButton) child;
                // 没有id的按钮以hashCode作为id
                if (button.getId() == -1) {
                    button.setId(button.hashCode());
                }
                // Both listeners are attached, so taps reach the dispatcher and, for an already
                // checked button, childClickListener.
                button.setOnCheckedChangeListener(checkedChangeListener);
                button.setOnClickListener(childClickListener);
            } else if (parent == IRadioGroup.this && child instanceof ViewGroup) {
                final RadioButton button = findRadioButton((ViewGroup) child);

                if (button != null) {
                    if (button.getId() == -1) {
                        button.setId(button.hashCode());
                    }
                    button.setOnCheckedChangeListener(checkedChangeListener);
                    button.setOnClickListener(childClickListener);
                }
            }
            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            // Only the checked-change listener is removed; the click listener stays on the button.
            if (parent == IRadioGroup.this && child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(null);
            } else if (parent == IRadioGroup.this && child instanceof ViewGroup) {
                final RadioButton button = findRadioButton((ViewGroup) child);
                if (button != null) {
                    button.setOnCheckedChangeListener(null);
                }
            }
            if (delegate != null) {
                delegate.onChildViewRemoved(parent, child);
            }
        }
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // A missing layout_width or layout_height defaults to wrap_content instead of failing
            // inflation.
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = WRAP_CONTENT;
            }
        }
    }
}
