package net.dalremex.midp.bobby;

import javax.microedition.lcdui.Image;

import net.dalremex.midp.arch.BaseCanvas;

public class Pickup extends Player implements Actor
{
    public Pickup(Image img, int width, int height, GameCanvas canvas)
    {
        super(img, width, height, canvas);
    }

    /**
     * Inside a squared distance of 28000, measured in units of posX/8, the pickup steers toward
     * the player on the same plane. At 12000 or less it costs 14000 ms and pushes the player. It
     * stays active afterwards.
     */
    public void update(Player controlled)
    {
        step();
        int deltaX = controlled.posX-posX >> 3;
        int deltaY = controlled.posY-posY >> 3;
        int radiusSq = deltaX*deltaX + deltaY*deltaY;
        if(controlled.plane==plane && radiusSq<28000)
        {
            velX = (controlled.posX - posX) / 10;
            velY = (controlled.posY - posY) / 10;
        }
        if(controlled.plane == plane && radiusSq <= 12000)
        {
            controlled.timeDelta += 14000L;
            if(GameCanvas.soundOn) BaseCanvas.playTone(50, 20);
            controlled.velX += controlled.posX - posX >> 3;
            controlled.velY += controlled.posY - posY >> 3;
            return;
        }
    }
}
