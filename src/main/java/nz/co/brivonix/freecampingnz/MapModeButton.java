package nz.co.brivonix.freecampingnz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import android.widget.Button;

public class MapModeButton extends Button {
    private boolean offline = false;

    public MapModeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static final int[] OFFLINE_STATE_SET = {
            R.attr.state_offline
    };

    /**
     * Adds the custom offline state so the drawable can style it. setOffline asks Android to
     * rebuild the state.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // reserve one extra slot for the offline state
        extraSpace = offline ? extraSpace + 1 : extraSpace;
        final int[] drawableState = super.onCreateDrawableState(extraSpace);

        if (offline) {
            View.mergeDrawableStates(drawableState, OFFLINE_STATE_SET);
        }

        return drawableState;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
        refreshDrawableState();
    }
}
