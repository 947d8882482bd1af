package net.dalremex.midp.bobby;

import javax.microedition.lcdui.Image;

public class Droid extends Player implements Actor {
    public Droid(Image b, int width, int height, GameCanvas g){
        super(b, width, height, g);
        setFrameSequence(GameCanvas.droidFrames);
        setVisible(true);
    }
    public void idle() {
    }
    Level target;
    public void update(Player player){
    	if(!isVisible())
    		return;
    	if (player.follower == null)
    		target = game.currentLevel;
    	else if (player.follower != this)
    		return; // the player is already followed by another droid
        animate();
        // Shifting by 3 keeps dx squared and dy squared within int range; dist is then compared in
        // those scaled units.
        int dx = (player.posX - posX) >> 3;
        int dy = (player.posY - posY) >> 3;
        int dist = dx * dx + dy * dy;
        if (dist >= 150000){
        	player.follower = null;
        }
        // Only while following toward the start level does the droid walk off at row 3; reaching
        // column 0 after removing 288 counts a rescued brother and adds time.
        if (target != null && target.levelId == GameCanvas.startLevelId && (posY >> 10) == 3 && dy * dy > 225){
        	velX -= 40;
            if (((posX - 288) >> 10) == 0){
            	setVisible(false);
            	player.timeDelta -= 584 * 1000;
            	player.follower = null;
            	game.stage ++;
            	game.drawHud();
            }
        } else if (dist < 150000 && dist > 28000){
            // follow the player
            velX = (player.posX - posX) / 24;
            velY = (player.posY - posY) / 24;
            if (player.follower == null)
            	player.follower = this;
        }
        else if (player.plane == plane && dist <= 12000){
            /* maly */
            if (dx * dx > dy * dy)
            	player.posY += posY < player.posY ? 64 : -64;
            else
            	player.posX += posX < player.posX ? 64 : -64;
            // These divide by the position gap; the nudge keeps the x gap non-zero, and no y gap
            // gives no push on that axis.
            player.velX += 6400 / (player.posX - posX);
            player.velY += player.posY == posY ? 0 : 6400 / (player.posY - posY);
        }
    }
}
