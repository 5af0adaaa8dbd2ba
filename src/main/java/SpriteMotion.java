public final class SpriteMotion
{

    short speed;
    short posX;
    short targetX;
    short posY;
    short targetY;
    byte pace;
    short prevX;
    short startY;
    byte phase;
    byte counter;
    int duration;
    int lastIndex;
    short lastY;
    byte frameCount;
    byte frameLimit;

    byte flag;
    byte mode;
    byte state;

    public SpriteMotion()
    {
        targetX = 0;
        targetY = 0;
        pace = 0;
        phase = 0;
        counter = 0;
        duration = 0;
        lastIndex = -1;
        speed = 0;
        posX = 0;
        posY = 0;
    }

    public final void reset(int x, int y, int i_pace, int dur)
    {
        posX = (short) x;
        posY = (short) y;
        prevX = posX;
        startY = posY;
        targetX = posX;
        pace = (byte) i_pace;
        targetY = posY;
        lastY = posY;
        duration = dur;
        frameCount = 0;
        flag = 0;
        mode = 0;
        speed = 0;
        state = -1;
    }

    public final void moveBy(int dx, int dy, int pace)
    {
        if(posX != targetX  || posY != targetY)
        {
            return;
        }
        prevX = posX;
        startY = posY;
        targetX += dx;
        targetY += dy;
        speed = (short) (pace * GameCanvas.unitScale >> 8);
        frameCount = 0;
    }

    public final void step()
    {
        lastY = posY;
        if(posX != targetX || posY != targetY)
        {
            // move towards the target by at most speed per axis
            int i = targetX - posX;
            int j = targetY - posY;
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
            posX += i;
            posY += j;
        }
        frameCount++;
        if(frameCount >= frameLimit)
        {
            frameCount = 0;
            frameLimit = 0;
        }

    }

    public final boolean isMoving()
    {
        if(posX == targetX && posY == targetY)
        	return false;
        return true;
    }
}
