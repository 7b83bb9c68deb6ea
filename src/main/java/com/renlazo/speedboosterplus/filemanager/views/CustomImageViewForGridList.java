/*
 * setImage and setSelectedToDraw store the bitmap and its flags and ask for a redraw. onDraw
 * places the bitmap through one matrix that centres, rotates and scales it, clips it to the view,
 * then paints the play or audio mark and the selection tick over it.
 */
package com.renlazo.speedboosterplus.filemanager.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A file's icon or thumbnail in the list and grid rows. A hidden file is drawn faded, a video
 * gets a play mark and an audio file a round mark, and a selected entry a check mark. A null
 * bitmap draws nothing at all.
 */
public class CustomImageViewForGridList extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    /**
     * Reused for both the play triangle and the tick, so it is reset before each shape.
     */
    private final Path mark = new Path();
    private Bitmap bitmap;
    private int rotation;
    private boolean hidden, audio, video, thumbnail, selected;

    public CustomImageViewForGridList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap, int rotation, boolean hidden, boolean audio, boolean video, boolean thumbnail) {
        this.bitmap = bitmap;
        this.rotation = rotation;
        this.hidden = hidden;
        this.audio = audio;
        this.video = video;
        this.thumbnail = thumbnail;
        invalidate();
    }

    public void setSelectedToDraw(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        // Any rotation that is not a multiple of 180 swaps the bitmap's sides, so the scale comes
        // from the turned size: a 200x50 bitmap at 90 degrees in a 100x100 view counts as 50x200,
        // giving scale 2 as a thumbnail and 0.5 as an icon.
        boolean turned = rotation % 180 != 0;
        float bw = turned ? bitmap.getHeight() : bitmap.getWidth();
        float bh = turned ? bitmap.getWidth() : bitmap.getHeight();
        // A thumbnail fills the view and is cropped; an icon fits inside it.
        float scale = thumbnail ? Math.max(w / bw, h / bh) : Math.min(w / bw, h / bh);
        matrix.reset();
        // Moving the bitmap's centre to the origin first makes the rotation and the scale act
        // about that centre, before it is moved to the view's centre.
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        matrix.postTranslate(w / 2, h / 2);
        canvas.save();
        // Keeps a filled thumbnail, which can be larger than the view, from drawing outside it.
        canvas.clipRect(0, 0, w, h);
        paint.setAlpha(hidden ? 100 : 255);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();

        float r = Math.min(w, h) / 6;
        // The tick below leaves this paint in stroke mode, so fill is set again on every draw.
        markPaint.setStyle(Paint.Style.FILL);
        markPaint.setColor(0xFFFFFFFF);
        // The video mark wins when both the video and audio flags are set; r is a sixth of the
        // shorter side.
        if (video) {
            mark.reset();
            mark.moveTo(w / 2 - r, h / 2 - r);
            mark.lineTo(w / 2 + r, h / 2);
            mark.lineTo(w / 2 - r, h / 2 + r);
            mark.close();
            canvas.drawPath(mark, markPaint);
        } else if (audio) {
            canvas.drawCircle(w / 2, h / 2, r / 2, markPaint);
        }
        if (selected) {
            markPaint.setColor(0xFF00C853);
            canvas.drawCircle(w - r, r, r, markPaint);
            markPaint.setColor(0xFFFFFFFF);
            markPaint.setStyle(Paint.Style.STROKE);
            markPaint.setStrokeWidth(r / 4);
            mark.reset();
            mark.moveTo(w - r * 1.5f, r);
            mark.lineTo(w - r * 1.1f, r * 1.4f);
            mark.lineTo(w - r * 0.5f, r * 0.6f);
            canvas.drawPath(mark, markPaint);
        }
    }
}
