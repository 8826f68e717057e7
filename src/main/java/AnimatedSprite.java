/*
 * Draws one cell of an image cut into a grid of columns × rows equally sized frames, and moves
 * that cell through time and space. Each call to update may step currentFrame by frameStep,
 * stopping, wrapping within loopStart..lastFrame or reversing for ping-pong. It also walks
 * left/top toward targetX/targetY over moveSteps calls, invalidates what changed and then defers
 * to ImageLayer.update. paint turns currentFrame into a source offset and draws the whole image
 * shifted under a clip one frame in size. All state lives in public fields, which copyTo
 * duplicates one by one for copy.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends ImageLayer {   
    public AnimatedSprite() {
    }
    
    public AnimatedSprite(Image image, int columns, int rows) {
        setFrames(image, columns, rows);
    }
    
    /**
     * Builds an empty sprite and fills it through copyTo, so the duplicate starts on the same
     * frame, loop and move state.
     */
    public ImageLayer copy() {
        AnimatedSprite copy = new AnimatedSprite(); 
        copyTo(copy);
        return copy;
    }
    
    public void copyTo(AnimatedSprite copy) {        
        // Base-layer state is copied first; every animation field below is then assigned by hand,
        // so a field added to this class must be added here too or copies start with its default.
        super.copyTo(copy);
        copy.rows = rows;
        copy.columns = columns;
        copy.moveSteps = moveSteps;
        copy.targetX = targetX;
        copy.targetY = targetY;
        copy.currentFrame = currentFrame;
        copy.stepInterval = stepInterval;
        copy.frameStep = frameStep;
        copy.frameCount = frameCount;
        copy.loopStart = loopStart;
        copy.lastFrame = lastFrame;
        copy.period = period;
        copy.looping = looping;
        copy.pingPong = pingPong;
        copy.loopEvery = loopEvery;
        copy.loopsLeft = loopsLeft;
        copy.animating = animating;
    }
    
    public void setFrames(Image image, int columns, int rows) {
        super.setImage(image);
    
        if(image == null) {
            layerWidth = 0;
            layerHeight = 0;
            rows = 1;
            columns = 1;
        }
        else {
            // Non-positive counts become 1, so the frame-size divisions below never divide by
            // zero.
            if(rows <= 0) rows = 1;
            if(columns <= 0) columns = 1;
                
            // Frames are numbered row by row, e.g. 4 columns and 2 rows give frames 0..7 with
            // lastFrame 7; any loop end set earlier is reset here.
            frameCount = rows * columns;
            lastFrame = frameCount - 1;           
           
            // Integer division, e.g. a 100-pixel-wide image in 3 columns gives 33-pixel frames,
            // and the leftover pixel column is never shown.
            layerWidth = image.getWidth() / columns;
            layerHeight = image.getHeight() / rows;            
            
            this.rows = rows;
            this.columns = columns;
        }        
    }
    
    public boolean isAnimating() {
        return animating;
    }
    
    public void setAnimating(boolean animating) {
        this.animating = animating;
    }
    
    public int getFrame() 
    {
        return currentFrame;
    }
    
    public void setFrame(int f)
    {
        // Frames past the grid are clamped to the last cell; negative values are kept and
        // paint then skips drawing.
        if(f >= rows * columns)
            f = rows * columns - 1;
            
        // Repaint is requested only on a real change, so repeated calls with the same frame cost
        // nothing.
        if(currentFrame != f) 
        {
            currentFrame = f;
            invalidate();
        }
    }
    
    public void setPosition(int x, int y) {
        // The target is reset to the new spot so a later update does not drag the sprite back
        // toward an old target.
        super.setPosition(x,y);
        targetX = x;
        targetY = y;
    }
    
    public void setTarget(int targetX, int targetY, int moveSteps) {
        // Nothing moves here; update covers the distance, jumping on the next call for moveSteps 1
        // and splitting it over that many calls for larger values.
        animating = true;
        this.targetX = targetX;
        this.targetY = targetY;
        this.moveSteps = moveSteps;
    }
    
    public boolean update(int time, Rect dirty) 
    {
        // With stepInterval 0 the frame steps on every call; otherwise only when time is a
        // multiple of stepInterval + period, e.g. 3 + 2 steps at times 0, 5, 10.
        boolean frameChanged = frameStep != 0 &&
                                (stepInterval == 0 || 
                                 (time % (stepInterval + period) == 0));
        
        // Any frame step, gap to the target or pending move step marks the sprite as changing and
        // invalidates it.
        boolean moving = frameChanged
                         || left != targetX
                         || top != targetY
                         || moveSteps > 0;
                
        if(moving) 
        {
            invalidate();
            if(frameChanged) 
            {
                currentFrame += frameStep;
                
                // handle overflow
                if(currentFrame > lastFrame) 
                {                                                                                             
                    // One loop left means this pass is the final one: looping is cleared so the
                    // code below stops on lastFrame instead of wrapping.
                    if (loopsLeft == 1) 
                    {
                        looping = false;
                    }
                                        
                    // The step is undone and its sign flipped, so the sprite holds lastFrame this
                    // tick and heads back on the next.
                    if(pingPong) 
                    {
                        currentFrame -= frameStep;
                        frameStep = -frameStep;                        
                    }
                    else 
                    {
                        if(looping)
                        {                        
                            // E.g. with loopEvery 10 the sprite holds its last frame until time is
                            // 0, 10, 20…; otherwise it wraps, e.g. loopStart 2, lastFrame 5,
                            // frameStep 2 from frame 5 gives 7, then 2 + 5 % 4 = 3.
                            if (loopEvery != 0 && (time % loopEvery) != 0) {
                                // not a proper time for animation -- don't
                                // update, make it look like we stand still
                                currentFrame -= frameStep;
                            } else {
                                // count down remaining loops
                                if (loopsLeft > 0) 
                                {
                                    // A count of 0 is never decremented and never reaches 1, so it
                                    // repeats without limit; a count of 3 plays three passes.
                                    --loopsLeft;
                                }
                                
                                // reposition current frame, keeping any overshoot past the last frame
                                currentFrame = loopStart + (currentFrame - loopStart) % (lastFrame - loopStart + 1);
                            }
                        }
                        else 
                        {
                            // Undoing the step and zeroing frameStep parks the sprite on lastFrame
                            // and keeps frameChanged false from then on.
                            currentFrame -= frameStep;
                            frameStep = 0;                        
                        }
                    }
                } 
                
                // Mirror of the overflow case, reached by negative steps or a ping-pong return
                // below loopStart.
                if(currentFrame < loopStart) 
                {                                                                                             
                    if (loopsLeft == 1) 
                    {
                        looping = false;
                    }
                                        
                    if(pingPong) 
                    {
                        currentFrame -= frameStep;
                        frameStep = -frameStep;
                    }
                    else 
                    {
                        if(looping)
                        {
                            // Wrapping backwards adds the loop length, e.g. loopStart 2, lastFrame
                            // 5 turns frame 1 into 5.
                            if (loopEvery != 0 && (time % loopEvery) != 0) {
                                // not a proper time for animation -- don't
                                // update, make it look like we stand still
                                currentFrame -= frameStep;
                            } else {
                                // repeat loop
                                if (loopsLeft > 0) 
                                {
                                    --loopsLeft;
                                }
                                
                                // just increment by total number of frames in the loop
                                currentFrame += lastFrame - loopStart + 1;
                            }
                        }
                        else 
                        {
                            // Parks the sprite on loopStart and ends stepping.
                            currentFrame -= frameStep;
                            frameStep = 0;
                        }
                    }
                }
                
                // Routed through setFrame so the value is clamped to the grid and repaint is
                // requested only on a real change.
                setFrame(currentFrame);
            }
        }
        
        // determine whether more updates are pending
        boolean moreUpdates = (!looping || loopsLeft > 0) && frameStep != 0 && !pingPong;
    
        // update position
        if(moving) 
        {
            // moreUpdates is true only while frameStep is nonzero, pingPong is off and either
            // looping is off or loopsLeft is positive; a move still under way forces it true
            // below. The last step snaps exactly onto the target so rounding leaves no gap.
            if(moveSteps == 1) 
            {
                left = targetX;
                top = targetY;                
                moveSteps = 0;
            }
            else if(moveSteps > 0) 
            {
                // Remaining distance over remaining steps, e.g. 0 to 10 in 3 steps moves 3, then 7
                // / 2 = 3, then snaps to 10.
                int dx = (targetX - left) / moveSteps;
                int dy = (targetY - top) / moveSteps;
                left += dx;
                top += dy;
                --moveSteps;
                
                moreUpdates = true;
            }
            
            invalidate();
        }
        
        // The base layer's result is what the caller receives.
        boolean updated = super.update(time, dirty);
        
        // Cleared once nothing is pending; setTarget or setAnimating can set it again.
        if(!moreUpdates && animating) 
        {
            animating = false;
        }
        return updated;
    }
    
    /**
     * Hook called after the frame is drawn and while the frame clip is still in force, so anything
     * drawn here stays inside the sprite.
     */
    public void drawOverlay(Graphics g) {}
    
    public void paint(Graphics g) {
        // A negative frame draws nothing.
        if(image == null || !visible || currentFrame < 0) 
        {
            return;
        }
        
        // E.g. frame 5 with 4 columns of 16×16 frames sits in column 1, row 1, so sx = 16, sy =
        // 16.
        int sx = (currentFrame % columns) * layerWidth;
        int sy = (currentFrame / columns) * layerHeight;       
        
        // Push clip to fit sprite area
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();            
        // Intersects the caller's clip with the frame rectangle so only one cell of the image
        // shows; the optional clip narrows it further.
        g.clipRect(left, top, layerWidth, layerHeight);
        
        if(clip != null) 
        {
            g.clipRect(clip.left, clip.top, clip.width, clip.height);
        }
        
        // Shifting the image by the cell offset puts the chosen cell exactly at left, top.
        g.drawImage(image, left - sx, top - sy, Graphics.TOP | Graphics.LEFT);
        drawOverlay(g);
        // Pop clip
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        
    }
    
    /**
     * With loopsLeft 0, looping repeats without limit.
     */
    public boolean looping = true;
    public boolean pingPong = false;
    
    
    public boolean animating = false;
    public int rows;
    public int columns;
    public int frameCount;
    /**
     * Last frame of the loop range; setFrames resets it to frameCount - 1.
     */
    public int lastFrame;    
    /**
     * Frames moved per step; its sign is the direction and 0 stops stepping.
     */
    public int frameStep;
    public int currentFrame;
    public int targetX;
    public int targetY;
    public int moveSteps;
    /**
     * Added to stepInterval to give the time spacing between steps.
     */
    public int period;    
    public int stepInterval;
    /**
     * When nonzero, a wrap happens only at times that are multiples of it.
     */
    public int loopEvery;    
    /**
     * 0 loops without limit; n plays n passes.
     */
    public int loopsLeft;
    /**
     * Frame the loop wraps back to.
     */
    public int loopStart;
}
