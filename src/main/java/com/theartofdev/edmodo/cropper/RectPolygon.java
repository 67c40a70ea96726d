/*
 * Holds a quadrilateral's four corners; set shares the other polygon's PointF objects rather than
 * copying them, so a later offset moves both polygons.
 */
package com.theartofdev.edmodo.cropper;

import android.graphics.PointF;

/**
 * 四边形
 */
public class RectPolygon {
    public PointF ptLT;
    public PointF ptRT;
    public PointF ptRB;
    public PointF ptLB;

    public void set(RectPolygon data) {
        ptLT = data.ptLT;
        ptRT = data.ptRT;
        ptRB = data.ptRB;
        ptLB = data.ptLB;

    }

    public void offset(float x, float y) {
        if(ptLT == null)
            return;
        ptLT.offset(x,y);
        ptRT.offset(x,y);
        ptRB.offset(x,y);
        ptLB.offset(x,y);
    }
}
