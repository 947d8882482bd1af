package net.dalremex.midp.bobby;

import javax.microedition.lcdui.Image;

/**
 * Bobby, and the brothers and hostile droids that move over the board as he does. Positions are
 * in 1/1024 of a board cell; plane is the layer of the brick under the player.
 */
public class Player extends net.dalremex.midp.game.Sprite implements Actor {
    GameCanvas game;
    int owner;
    // Each player starts in the middle of its board.
    public int posX = 3584, posY = 3584, plane;
    public int velX, velY;
    /**
     * state is 7 while a moving brick carries the player. phase is the vertical speed and counter
     * the height above plane, in 1/256 of a layer; a droid holds its two speeds in phase and flags.
     */
    int state, phase, counter, flags;
    /**
     * Time in ms that the game loop moves onto the clock: positive costs time, negative adds it.
     */
    long timeDelta;
    Droid follower;
    int lastX, lastY;

    public Player(Image img, int width, int height, GameCanvas canvas){
        super(img, width, height);
        game = canvas;
    }
    public int getOwner(){ return owner; }
    public void setOwner(int val){ owner = val; }
    /**
     * One layer weighs as much as one cell, 1024: plane 1 at the middle of the board gives 1024 +
     * 3584 + 3584 = 8192.
     */
    public int key(){ return (plane << 10) + posX + posY; }
    public void decode(int data){
        // Packed like a crawler: col bits 12-15, row 8-11, layer 4-7.
        posX = ((data >> 12) & 0x0f) * 1024 + 512;
        // Adding 512 puts each axis in the middle of its cell: column or row 2 gives 2560.
        posY = ((data >> 8) & 0x0f) * 1024 + 512;
        plane = (data >> 4) & 0x0f;
        setVisible(true);
    }
    public void update(Player player){
        step();
    }
    public void accelerate(int ax, int ay){
        velX += ax;
        velY += ay;
    }
    /**
     * Leaves the floor with the force in 1/65536 of a layer per frame; in the air it does nothing.
     */
    public void jump(int force){
        // Only on the floor. force >> 8 turns 1/65536 into the 1/256 units of phase: force 4096
        // gives 16.
        if (counter == 0)
            phase = force >> 8;
    }
    /**
     * Moves by the velocity, which then slows, one axis at a time so that a wall stops only the
     * axis that runs into it; then rises or falls, and shows the follower again once Bobby has
     * moved on from where he came in.
     */
    public void step(){
        // The second walk starts from the posX the first one may already have changed.
        int x = posX + velX, y = posY + velY;
        // Three quarters a frame, rounded toward zero: 400, 300, 225, and a small speed ends at 0,
        // as in 3, 2, 1, 0.
        velX = velX * 3 / 4;
        velY = velY * 3 / 4;
        if (!walk(x, posY))
            velX = 0;
        if (!walk(posX, y))
            velY = 0;
        counter += phase;
        phase -= 64;
        // On the floor, or carried down by a moving brick, the player stands.
        if (counter <= 0 || state == 7 && phase < 0)
            counter = phase = 0;
        // Cleared on every step, so state 7 holds for one step only.
        state = 0;
        // The shift applies to the difference and keeps the squares within int; 28000 is about 167
        // squared, so about 1339/1024 of a cell.
        int dx = posX - lastX >> 3, dy = posY - lastY >> 3;
        if (follower != null && dx * dx + dy * dy > 28000)
            follower.setVisible(true);
        show();
    }
    /**
     * Goes to x, y unless what stands there leaves no headroom of two; the floor there may be at
     * most one layer higher than the player is. Off the board Bobby enters the neighbouring level,
     * -1 or +1 across the columns and -256 or +256 across the rows, and any other player stays.
     */
    boolean walk(int x, int y){
        Level level = null;
        int col = x >> 10, row = y >> 10;
        if (col < 0 || row < 0 || col >= 7 || row >= 7){
            if (this != game.player || (level = game.findLevel(col < 0 ? -1 : col >= 7 ? 1 : row < 0 ? -256 : 256)) == null)
                return false;
            level.load();
            // Wraps onto the new board: -100 becomes 7068 and 7200 becomes 32.
            x = (x + 7168) % 7168;
            y = (y + 7168) % 7168;
            col = x >> 10;
            row = y >> 10;
        }
        int top = GameCanvas.board.findTop(col, row, plane + (counter >> 8), level != null);
        if (top < 0)
            return false;
        // A lower floor leaves the player that much higher above it, to fall; a higher one ends a fall.
        counter = Math.max(0, counter + (plane - top << 8));
        plane = top;
        posX = x;
        posY = y;
        if (level != null){
            lastX = x;
            lastY = y;
            game.switchLevel(level);
        }
        return true;
    }
    /**
     * Moves a droid by its velocity at phase / flags of it, onto the top of the board there, and
     * shows it; the velocity then slows as a player's does.
     */
    void animate(){
        // Multiplied before dividing so small products are not lost; setSpeed(1, 2) moves at half
        // the velocity, and flags of 0 throws ArithmeticException.
        posX += velX * phase / flags;
        posY += velY * phase / flags;
        velX = velX * 3 / 4;
        velY = velY * 3 / 4;
        int top = GameCanvas.board.findTop(posX >> 10, posY >> 10, -1, false);
        if (top >= 0)
            plane = top;
        show();
    }
    void setSpeed(int speed, int per){
        phase = speed;
        flags = per;
    }
    /**
     * Standing still, a ball keeps the frame it rolled to.
     */
    public void idle(){
    }
    /**
     * The board's isometric projection, as Crawler.setCell has it, lifted by the height above plane.
     */
    void show(){
        // A cell across is 10 px sideways and 5 px down, a layer 5 px up: the middle of the board
        // on layer 0 lands at 58, 79.
        moveTo(58 + ((posX - posY) * 10 >> 10), -6 + ((posX + posY - 1024) * 5 >> 10) + (11 - plane) * 5 - (counter * 5 >> 8));
        if (velX == 0 && velY == 0)
            idle();
        else
            nextFrame();
    }
}
