package com.veltevia.ads.util;

import android.graphics.Point;

import com.veltevia.ads.enums.AspectRatio;
import com.veltevia.ads.enums.EngagementFlowType;
import com.veltevia.ads.managers.VelteViaImpl;

/**
 * A helper class which picks an aspect ratio for the display and engagement flow.
 */
public class ResolutionHelper {

    /**
     * Returns the closest matching aspect ratio.
     * @param flowType The engagement flow to pick an aspect ratio for.
     * @return A valid aspect ratio.
     */
    public static AspectRatio GetBestAspectRatio(EngagementFlowType flowType)
    {
        // The ratio test below splits at the midpoint of 3:2 and 4:3, about 1.417. 1920x1080
        // (1.78) picks THREE_TWO, and 1024x768 (1.33) picks FOUR_THREE.
        Point displaySize = VelteViaImpl.getInstance().getLandscapeDisplaySize();
        Point displayPoints = VelteViaImpl.getInstance().getDisplayDP();

        // The largest-available flows choose by size in dp, not by the display's shape.
        if (flowType == EngagementFlowType.FLOW_LARGEST_AVAILABLE_FRAMED
                || flowType == EngagementFlowType.FLOW_LARGEST_AVAILABLE_UNFRAMED)
        {
            // FOUR_THREE is used only when both dp dimensions are at least 640.
            if ((displayPoints.x >= 640)&&(displayPoints.y >= 640))
                return AspectRatio.FOUR_THREE;
            else
                return AspectRatio.THREE_TWO;
        }

        // Get the aspect ratio of the device and pick the closer of 3:2 and 4:3:
        if(((float) displaySize.x / displaySize.y) >= (3f / 2f + 4f / 3f) / 2f)
            return AspectRatio.THREE_TWO;
        else
            return AspectRatio.FOUR_THREE;
    }
}
