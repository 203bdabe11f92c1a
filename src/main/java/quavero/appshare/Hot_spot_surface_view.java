/*
 * Animates rings that expand from the center of a white surface, drawn on a separate thread at
 * about 25 frames per second. surfaceCreated starts the thread and surfaceDestroyed stops and
 * joins it, both under the view's lock, so at most one draw thread exists. Each frame may add a
 * ring, when fewer than three exist and the smallest has grown past one sixth of the height. It
 * then grows and fades every ring and drops any ring whose top edge has passed the canvas top.
 */
package quavero.appshare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public class Hot_spot_surface_view extends SurfaceView implements SurfaceHolder.Callback{
    private DrawThread drawThread;
    SurfaceHolder holder;
    ArrayList<Circle> circles;
    Paint paint;

    public Hot_spot_surface_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        circles = new ArrayList<>();
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    private void drawFrame(Canvas canvas){
        // The first ring is made inside the first frame because Circle takes its sizes from the
        // canvas.
        if(circles.size() == 0)
            circles.add(new Circle(canvas));
        if(circles.size() < 3 && circles.size() > 0){
            // check if a new circle should be added
            float smallRadius = circles.get(0).radius;
            for(Circle c : circles){
                if(c.radius < smallRadius) smallRadius = c.radius;
            }
            // On a canvas 1200 px high, a new ring starts once the smallest radius passes 200,
            // which keeps rings evenly spaced and at most three.
            if(smallRadius > canvas.getHeight() / 6f )
                circles.add(new Circle(canvas));
        }
        // Painting the whole canvas white each frame erases the previous frame's rings before they
        // are redrawn.
        canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),paint);
        ArrayList<Circle> circlesToBeRemoved = new ArrayList<>();
        for(Circle circle : circles){
            circle.draw();
            // A ring is dropped once its radius passes half the height. Rings are collected first
            // and removed after the loop, because removing inside the for-each loop would throw a
            // ConcurrentModificationException.
            if((circle.centerY - circle.radius) < 0 ) circlesToBeRemoved.add(circle);
        }
        circles.removeAll(circlesToBeRemoved);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        // drawThread is read and written only under this lock, so a create and destroy racing
        // cannot start a second thread or lose one.
        synchronized (this) {
            if (drawThread == null) {
                drawThread = new DrawThread();
                drawThread.start();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            if (drawThread != null) {
                // Clearing the flag ends the loop after the current frame, and the join is retried
                // until it succeeds, so the method does not return while the thread may still
                // draw.
                drawThread.running = false;
                boolean retry = true;
                while (retry) {
                    try {
                        drawThread.join();
                        retry = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                drawThread = null;
            }
        }
    }

    private class DrawThread extends Thread{
        boolean running = true;
        /**
         * A 40 ms frame interval gives about 25 frames per second.
         */
        private long frameDelay = 40;
        long nextFrameTime = 0;
        @Override
        public void run() {
            // Frame times advance from a fixed start rather than from each frame's end, so a slow
            // frame is followed by a shorter sleep, or none, and the average rate holds.
            nextFrameTime = System.currentTimeMillis();
            final SurfaceHolder holder = Hot_spot_surface_view.this.holder;
            while (running) {
                Canvas canvas = null;
                try {
                    // lockCanvas may return null when the surface is unavailable. In that case
                    // drawFrame throws, the exception is printed, and the unlock is skipped.
                    canvas = holder.lockCanvas();
                    synchronized (holder) {
                        drawFrame(canvas);
                    }
                } catch(Exception ex){
                    ex.printStackTrace();
                }
                finally {
                    if(canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
                throttle();
            }
        }

        private void throttle(){
            nextFrameTime += frameDelay;
            long delay = nextFrameTime - System.currentTimeMillis();
            if(delay > 0)
                try {
                    sleep(delay);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
        }
    }

    class Circle  {
        float centerX, centerY, radius;
        Canvas canvas;
        int canvasHeight, canvasWidth;
        Paint paint;

        /**
         * A ring starts opaque black at radius 1 in the canvas center, stroked one hundredth of
         * the canvas width wide. It keeps the canvas and its size for later frames.
         */
        Circle(Canvas canvas){
            paint = new Paint();
            paint.setColor(Color.argb(255,0,0,0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(canvas.getWidth()/100f);
            paint.setAntiAlias(true);
            radius = 1;
            this.canvas = canvas;
            canvasHeight = canvas.getHeight();
            canvasWidth = canvas.getWidth();
            centerX = canvas.getWidth()/2f;
            centerY = canvas.getHeight()/2f;
        }

        void draw(){
            grow();
            fade();
            canvas.drawCircle(centerX, centerY, radius,paint);
        }

        private void grow(){
            // Growth is one hundredth of the width per frame, so on a 720 px wide canvas the
            // radius grows 7.2 px per frame, about 180 px per second.
            radius += canvasWidth/100f;
        }

        private void fade(){
            // Fading starts once the radius passes one sixth of the height, lowering alpha by 5
            // each frame down to 0.
            if(radius > canvasHeight/6f){
                int alpha = Color.alpha(paint.getColor());
                alpha = Math.max(alpha - 5, 0);
                // From fully opaque, alpha reaches 0 after 51 fading frames (255 / 5).
                paint.setColor(Color.argb(alpha,0,0,0));
            }
        }
    }


}
