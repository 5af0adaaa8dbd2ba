/**
 * A map object whose position eases toward a target. move sets a new target a given offset away,
 * but only while the object stands still, and each update steps x and y toward that target by at
 * most speed per axis. The tests read a position's cell as x >> 8, so positions are in 1/256-cell
 * units, and a short holds at most cell 127. update also advances the animation frame.
 */
public final class Sprite
{

    short speed;
    short x;
    short targetX;
    short y;
    short targetY;
    byte type;
    short prevX;
    short prevY;
    byte direction;
    byte turnMode;
    int flags;
    int waitTimer;
    /**
     * The value of y before the latest update's step.
     */
    short lastY;
    byte frame;
    byte frameCount;

    byte lastState;
    byte baseFrame;
    byte state;

    public Sprite()
    {
        targetX = 0;
        targetY = 0;
        type = 0;
        direction = 0;
        turnMode = 0;
        flags = 0;
        waitTimer = -1;
        speed = 0;
        x = 0;
        y = 0;
    }

    public final void init(int i_x, int i_y, int i_type, int i_flags)
    {
        x = (short) i_x;
        y = (short) i_y;
        prevX = x;
        prevY = y;
        targetX = x;
        type = (byte) i_type;
        targetY = y;
        lastY = y;
        flags = i_flags;
        frame = 0;
        lastState = 0;
        baseFrame = 0;
        speed = 0;
        state = -1;
    }

    public final void move(int dx, int dy, int pace)
    {
        // A move requested mid-step is dropped. prevX and prevY keep the cell that the current
        // step left.
        if(x != targetX  || y != targetY)
        {
            return;
        }
        prevX = x;
        prevY = y;
        targetX += dx;
        targetY += dy;
        // The step size is pace scaled by LizardCanvas.fixedOne and divided by 256.
        speed = (short) (pace * LizardCanvas.fixedOne >> 8);
        frame = 0;
    }

    public final void update()
    {
        lastY = y;
        if(x != targetX || y != targetY)
        {
            // move towards the target by at most speed per axis
            int i = targetX - x;
            // Each axis is clamped on its own. With 200 to go on x and a speed of 64, x moves 64
            // per update and arrives after four updates, the last one moving 8.
            int j = targetY - y;
            if(Math.abs(i) > speed)
            {
                if(i < 0)
                {
                    i = -speed;
                } else
                {
                    i = speed;
                }
            }
            if(Math.abs(j) > speed)
            {
                if(j < 0)
                {
                    j = -speed;
                } else
                {
                    j = speed;
                }
            }
            x += i;
            y += j;
        }
        frame++;
        if(frame >= frameCount)
        {
            // frameCount is reset as well, so later updates keep frame at 0 until a new count is
            // set.
            frame = 0;
            frameCount = 0;
        }

    }

    public final boolean isMoving()
    {
        if(x == targetX && y == targetY)
        	return false;
        return true;
    }
}
