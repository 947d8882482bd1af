/*
 * Runs a 128x128 MIDP ball game: paint starts a worker thread whose run() first builds the images,
 * board, levels and sprites while reporting load progress, then loops moving the player, updating
 * the current level's actors and repainting. Each level's actors come from levelLinks rows and are
 * drawn from the key-sorted drawOrder array. When the level is left they go back to the objects
 * pool, so unloadLevel must run before setupLevel. Key handlers set heldAction and mode, which the
 * loop reads; mode 1 or 2 makes it restore or write a two-record save in the "pause" record store.
 * A round ends when the clock passes endTime or stage reaches 4.
 */
package net.dalremex.midp.bobby;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import net.dalremex.midp.arch.BaseCanvas;

public class GameCanvas extends BaseCanvas implements Runnable {
	
	static final int[] zeroIds = {0};
	public static final int[] pickupFrames = {44};
	public static final int[] droidFrames = {45};
	public static final int[] playerFrames = {0,1,2,3,4,5,6,7,12,13,14,15,16,17,18,19,24,25,26,27,28,29,30,31,8,8,9,9,10,10,10,11,11,11,47,47,47,47,47,47,47};
	
	TimerBar timeBar;
	Scene scene;
	Player player;
	Image ballImage;
	Image buffer;
	/**
	 * Load progress on a 0..1000 scale; paint shows the loading screen until it is exactly 1000,
	 * and run() builds the game only when it is 0 or 1.
	 */
	int loadProgress = 0;
	int tickCount;
	Level currentLevel;
	public static Board board;
	/**
	 * Level table input as triples of type byte, id high byte and id low byte, parsed by
	 * loadLevels.
	 */
	static byte[] levelData;
	LevelTable levelTable;
	/**
	 * One row per level: element 0 is the level id, and each later entry packs an actor whose low
	 * four bits pick its pool type (1 Pickup, 2 Crawler, 3 FallingBrick); unloadLevel may set bit
	 * 0x10000 on entries.
	 */
	static int[][] levelLinks;
	static int startLevelId = 0x8080;
	/**
	 * Idle actors that takePooled reuses before creating new ones.
	 */
	Vector objects;
	Droid[] brothers;
	static boolean soundOn = false;
	/**
	 * 0 is normal play; 1 or 2 make the next loop tick load or save, and both of those set it back
	 * to 0.
	 */
	int mode;
	/**
	 * Actors of the current level in key order from slot 0, each storing its slot through
	 * setOwner; the player sits here too, and there are only 8 slots.
	 */
	static Actor[] drawOrder;
	/**
	 * Time of the last fps sample in paint; run() also compares it with endTime, so the round
	 * clock only advances as frames are painted.
	 */
	long lastTime;
	long endTime;
	int frame;
	int eventFrame;
	int stage;
	boolean finished;
	int paintTicks;
	int fps;
	public int heldAction;
	/**
	 * Progress through the key sequence 3, 1, 8 that unlocks one barMode choice; 4 means spent
	 * until 3 is pressed again.
	 */
	int cheatState;
	/**
	 * Selects what the timer bar shows: 1 fps, 2 free memory, 4 frame minus paint count, anything
	 * else the time left.
	 */
	int barMode;
	Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
	Thread thread;
	
	private void loadLevels() {
	    // One slot more than the triples, for the start level added before them.
	    levelTable = new LevelTable(levelData.length/3+1);
	    currentLevel = new Level(4, startLevelId);
	    levelTable.add(currentLevel);
	    for(int i=0; i<levelData.length; i+=3) {
	        // Adding 256 and then taking mod 256 turns a signed byte into 0..255, so bytes -128
	        // and -128 give id 0x8080.
	        int levelId = ((levelData[i+1]+256) % 256) << 8;
	        levelId |= (levelData[i+2]+256) % 256; 
	        Level level = new Level(levelData[i], levelId);
	        levelTable.add(level);
	    }
	    levelData=null;
	    currentLevel = levelTable.get(startLevelId);
	}
	
	/**
	 * Returns the most recently pooled actor of the requested type and removes it from objects,
	 * creating a new one only when none is pooled; types other than 1, 2 and 3 give null.
	 */
	Actor takePooled(byte objectType) {
		for (int index = objects.size(); --index >= 0;) {
			Object obj = objects.elementAt(index);
			if (obj == null)
				continue;
			switch (objectType) {
			case 1:
				if (obj instanceof Pickup) {
					objects.removeElementAt(index);
					return (Actor)obj;
				}
				continue;
			case 2:
				if (obj instanceof Crawler) {
					objects.removeElementAt(index);
					return (Actor)obj;
				}
				continue;
			case 3:
				if (obj instanceof FallingBrick) {
					objects.removeElementAt(index);
					return (Actor)obj;
				}
				continue;
			default:
				continue;
			}
		}

		if (objectType == 1)
			return new Pickup(ballImage, 16,16, this);
		if (objectType == 3) {
			return new FallingBrick(board.bricks);
		}
		if (objectType == 2) {
			return new Crawler(ballImage, 0,0, 0);
		}
		else {
			return null;
		}
	}
	
	/**
	 * The save must have two records: record 1 holds timers, player, droids and the link count,
	 * and record 2 holds the link lists. The reads here must match the write order in saveGame
	 * exactly. With fewer than two records it closes the store and play goes on.
	 */
	void loadGame() throws Exception {
		heldAction = 0;
		RecordStore rs = RecordStore.openRecordStore("pause", true);
		if(rs.getNumRecords()<2) { rs.closeRecordStore(); mode=0; return; } // no save available
		
		byte[] b = rs.getRecord(1);
		ByteArrayInputStream bi = new ByteArrayInputStream(b);
		DataInputStream di = new DataInputStream(bi);
		// The saved value is the time that was left, so the deadline is rebuilt from now.
		lastTime = System.currentTimeMillis();
		endTime = lastTime+di.readLong();
		stage = di.readInt();
		
		Level level = levelTable.get(di.readInt());
		player.state = di.readInt();
		player.posX = di.readInt();
		player.posY = di.readInt();
		player.plane = di.readInt();
		player.phase = di.readInt();
		player.counter = di.readInt();
		player.flags = di.readInt();
		// Velocities are not saved, so the player restarts at rest.
		player.velX = player.velY = 0;
		frame = di.readInt();
		paintTicks = di.readInt();
		
		// The loop count of 4 matches the brothers array built in createSprites.
		for(int i=0; i<4; i++){
            Droid d = brothers[i];
            d.target = levelTable.get(di.readInt());
            d.posX = di.readInt();
            d.posY = di.readInt();
            d.plane = di.readInt();
            d.setVisible(di.readBoolean());
        }
		
		int szLinks = di.readInt();
		levelLinks = new int[szLinks][];
		
		b = rs.getRecord(2);
		bi = new ByteArrayInputStream(b);
		di = new DataInputStream(bi);
		
		for(int i=0; i<szLinks; i++) {
			int sz2 = di.readInt();
			int[] links = new int[sz2];
			levelLinks[i] = links;
			// Fills from the last index down, matching the reverse order saveGame writes, so each
			// list keeps its original order.
			while(--sz2>=0) {
				links[sz2] = di.readInt();
			}
		}
		
		rs.closeRecordStore();
		
		// The board layout for the level type must be in place before switchLevel repaints the
		// board.
		level.load();
        switchLevel(level);
        drawHud();
        mode=0;
	}
	
	void saveGame()	throws Exception {
		heldAction = 0;
		// Time left is captured first so that, at the end, the deadline can be moved past the time
		// spent saving.
		long timeLeft = endTime-lastTime;
		setProgress(0);
		serviceRepaints();
		// The store is recreated so that the two records get ids 1 and 2, which loadGame reads.
		if(RecordStore.listRecordStores()!=null && RecordStore.listRecordStores().length > 0) { RecordStore.deleteRecordStore("pause"); }
		RecordStore rs = RecordStore.openRecordStore("pause", true);
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bo);
		
		byte[] b;
		byte sz = (byte) levelLinks.length;
		
		dos.writeLong(endTime-lastTime);
		dos.writeInt(stage);
		dos.writeInt(this.currentLevel.levelId);
		dos.writeInt(player.state);
		dos.writeInt(player.posX);
		dos.writeInt(player.posY);
		dos.writeInt(player.plane);
		dos.writeInt(player.phase);
		dos.writeInt(player.counter);
		dos.writeInt(player.flags);
		dos.writeInt(frame);
		dos.writeInt(paintTicks);
        
		for(int i=0; i<4; i++) {
		    Droid d = brothers[i];
		    dos.writeInt(d.target.levelId);
		    dos.writeInt(d.posX);
		    dos.writeInt(d.posY);
		    dos.writeInt(d.plane);
		    dos.writeBoolean(d.isVisible());
		    // Progress steps through 20, 25, 30 and 35 as each droid is written.
		    setProgress(20+5*i);
		}
		dos.writeInt(sz);
		dos.flush();
		
		b = bo.toByteArray();
		serviceRepaints();
		rs.addRecord(b, 0, b.length);
		
		setProgress(50);
		serviceRepaints();
		
		// The same stream is reused for record 2; reset drops the record 1 bytes that were already
		// stored.
		bo.reset();
		
		for(int i=0; i<sz; i++) {
			int[] links = levelLinks[i];
			dos.writeInt(links.length);
			for(int j=links.length; --j>=0; ) {
				dos.writeInt(links[j]);
			}
		}
		dos.flush();
		b = bo.toByteArray();
		setProgress(70);
		serviceRepaints();
		rs.addRecord(b, 0, b.length);
		
		setProgress(100);
		serviceRepaints();
		rs.closeRecordStore();
		endTime = timeLeft + System.currentTimeMillis();
		System.gc();
		mode = 0;
	}
	
	/**
	 * Builds four droids, each with its own speed and a target level looked up by id, and pools
	 * one Pickup, one Crawler and one FallingBrick for the first level to reuse.
	 */
	private void createSprites() {
		brothers = new Droid[4];
        brothers[0] = new Droid(ballImage, 16,16, this);
        brothers[0].setSpeed(6, 3);
        brothers[0].target = levelTable.get(35699);
        brothers[1] = new Droid(ballImage, 16,16, this);
        brothers[1].setSpeed(2, 2);
        brothers[1].target = levelTable.get(32643);
        brothers[2] = new Droid(ballImage, 16,16, this);
        brothers[2].setSpeed(3, 3);
        brothers[2].target = levelTable.get(31605);
        brothers[3] = new Droid(ballImage, 16,16, this);
        brothers[3].setSpeed(6, 3);
        brothers[3].target = levelTable.get(34944);
        Pickup p = new Pickup(ballImage, 16,16, this);
        p.setVisible(true);
        p.setFrameSequence(pickupFrames);
        objects.addElement(p);
        Crawler c = new Crawler(ballImage, 5, 4, 2);
        objects.addElement(c);
        FallingBrick fb = new FallingBrick(board.bricks);
        objects.addElement(fb);
	}
	
	/**
	 * Maps a percentage to the 0..1000 scale (57 gives 570) and repaints the loading screen.
	 */
	void setProgress(int progress) { loadProgress = 1000*progress/100; repaint(); }
	
	private void initGame() {
	    // True when loadProgress is 0; the end of run() deletes menu item 6 and resets
	    // loadProgress to 0, so the save item is added back for each round.
	    boolean firstRun = (loadProgress == 0);
		((Bobby)midlet).canvas = null;
		levelTable = null;
		drawOrder = new Actor[8];
		objects = new Vector();
		System.gc();
		setProgress(5);
        // The buffer and ball image outlive a restart and are created only once.
        if(buffer == null) {
            buffer = Image.createImage(128, 128);
        }
		setProgress(10);
        buffer.getGraphics().setColor(0, 0, 0);
        buffer.getGraphics().fillRect(0, 0, 128, 128);
		setProgress(15);
        scene = new Scene();
		setProgress(20);
        
		try {
		    if(ballImage == null) {
        	    this.ballImage = loadImage("/ball");
		    }
		    setProgress(35);
		    if(timeBar == null) {
        	    timeBar = new TimerBar(4, 1000);
        	    timeBar.setPosition(0, 1);
			}
		    timeBar.setVisible(true);
            setProgress(45);
        	player = new Player(ballImage, 16,16, this);
        	player.setFrameSequence(playerFrames);
        	player.setVisible(false);
            setProgress(50);
        	board = new Board(7, 7, 10, null);
            setProgress(57);
        	board.loadData();
            setProgress(65);
        	loadLevels();
            setProgress(70);
            createSprites();
            board.setPosition(54, 0);
            setProgress(80);
            // The buffer becomes the scene background, so drawing into it in switchLevel and
            // drawHud changes what scene.paint shows.
            net.dalremex.midp.game.Layer bgImg = new net.dalremex.midp.game.TiledLayer(
            		1, 1, buffer, 128,128);
            bgImg.setVisible(true);
            scene.append(bgImg);
            scene.append(timeBar);
            scene.setViewWindow(0, 0, 128, 128);
            setProgress(90);
            board.loadLevel(currentLevel.type);
        	switchLevel(currentLevel);
        } 
		catch (Exception e) {
		    e.printStackTrace();
		}
		
		setProgress(95);
		heldAction = 0;
		barMode = 0;
		cheatState = 0;
		fps = 0;
		paintTicks = 0;
		eventFrame = 0;
		frame = 0;
		tickCount = 0;
		stage = 0;
		finished = false;
		
		if(firstRun) { ((Bobby)midlet).menu.addItem("Zapisz gre"); }
		
        setProgress(100);
        lastTime = System.currentTimeMillis();
        // The round lasts 601100 ms, which is 10 minutes and 1.1 seconds, counted from now.
        endTime = System.currentTimeMillis() + 601100L;
        System.gc();
	}
	
	/**
	 * Adds diff to the current id to get a neighbouring level; two ids are remapped before the
	 * table lookup, one of them only when the player's plane is above 6.
	 */
	Level findLevel(int diff) {
	    int levId = currentLevel.levelId + diff;
	    if(levId == 35441) levId = 33407;
	    if(levId == 33408 && player.plane > 6) levId = 35442;
	    return levelTable.get(levId);
	}
	
	/**
	 * Returns every actor except the player and droids to the pool, then empties drawOrder. For
	 * each hidden actor, every type-2 entry in this level's link row gets bit 0x10000, which
	 * persists into later visits and saves.
	 */
	public void unloadLevel(Level level) {
	    int i = drawOrder.length;
	    while(--i>=0) {
	        if(drawOrder[i] != null && drawOrder[i]!=player && !(drawOrder[i] instanceof Droid)) {
	            search:
	            if(!((net.dalremex.midp.game.Layer)drawOrder[i]).isVisible()) {
	            	int j = levelLinks.length;
	            	while(--j>=0) {
	            		if(levelLinks[j][0] == level.levelId) {
	            			int k = levelLinks[j].length;
	            			while(--k>=0) {
	            				if((levelLinks[j][k] & 0xF) == 2) {
	            					levelLinks[j][k] |= 0x10000;
	            				}
	            			}
	            			// Leaves the labeled block after the first matching row; the actor is
	            			// still pooled below.
	            			break search;
	            		}
	            	}
	            }
	            objects.addElement(drawOrder[i]);
	        }
	        drawOrder[i] = null;
	    }
	    objects.trimToSize();
	    Level.current = null;
	}
	
	/**
	 * Fills drawOrder for a level: the player goes in slot 0, then one pooled actor per link entry
	 * is placed by key, then the droids that target this level. Player, actors and droids together
	 * must fit in the 8 slots.
	 */
	public void setupLevel(Level level) {
	    Level.current = level;
	    int owner = 0;
	    drawOrder[owner] = player;
        for(int i = levelLinks.length; --i>=0;) {
        	if(levelLinks[i][0] == level.levelId) {
        		// Stops at j equal to 1, so element 0, the level id, is never decoded as an actor.
        		for(int j = levelLinks[i].length; --j>0;) {
        			byte id = (byte) (levelLinks[i][j] & 0xF);
        			Actor a = takePooled(id);
        			a.decode(levelLinks[i][j]);
        			int key = a.key();
        			// Insertion step: starting one past the last filled slot, it shifts entries
        			// with larger or equal keys right, updating their owner, until the left
        			// neighbour has a smaller key or slot 0 is reached.
        			for(int k = ++owner; k>=0; k--) {
        				if(k==0 || drawOrder[k-1].key()<key) {
        					drawOrder[k] = a;
        					a.setOwner(k);
        					break;
        				}
        				drawOrder[k] = drawOrder[k-1];
	                    drawOrder[k].setOwner(k);
        			}
        		}
        		break;
        	}
        }
        int a = brothers.length;
        while(--a>=0) {
            if(brothers[a].target.levelId==level.levelId) {
                // Droids are appended after the last slot, then insertSorted moves them left to
                // their key position.
                drawOrder[++owner] = brothers[a];
                brothers[a].setOwner(owner);
                insertSorted(brothers[a]);
            }
        }
        // The stage index is (low byte + 2 × high byte) mod 8; for 0x8080 that is (128 + 256) % 8
        // = 0.
        board.loadStage((((level.levelId & 0xFF)+((level.levelId & 0xFF00)>>7))%8));
	}
	
	void switchLevel(Level level) {
		unloadLevel(currentLevel);
		if(player.follower!=null) {
			player.follower.setVisible(false);
			player.follower.posX = player.lastX;
			player.follower.posY = player.lastY;
			player.follower.target = level;
		}
		currentLevel = level;
		setupLevel(currentLevel);
		// The background buffer is cleared, then the hud and board are redrawn into it.
		Graphics g = buffer.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 128);
        drawHud();
        board.paint(buffer.getGraphics());
	}
	
	void drawHud() {
		Graphics g = buffer.getGraphics();
		g.setColor(255,255,255);
		// The 32x8 strip at the top right is white, with 8 green pixels per stage counted from the
		// right edge; at stage 1, white spans x 96 to 120 and green spans 120 to 128.
		g.fillRect(96, 0, 32-8*stage, 8);
		g.setColor(0,255,0);
		g.fillRect(128-8*stage, 0, 8*stage, 8);
		// Clipped to the strip, the timer bar image is drawn at x 96, 104, 112 and 120, shifted up
		// by 112, so only its rows from 112 downward show.
		g.clipRect(96, 0, 32, 8);
		for(int k=4; k>0; k--) {
			g.drawImage(timeBar.image, 128-(k<<3), -112, 0);
		}
		g.setClip(0,0,128,128);
	}
	
	/**
	 * Moves an actor one way only, either left or right, until drawOrder is ordered by key again,
	 * updating the owner indexes of the actors it shifts. Rightward moves stop at the first null
	 * or the last slot, so live actors must form a prefix of the array.
	 */
	private void insertSorted(Actor a) {
		int start = a.getOwner();
		int key = a.key();
		int i = start;
		// Equal keys count as larger here, so a tie moves the actor to the left of its equals.
		while(i>0 && drawOrder[i-1].key()>=key) {
			drawOrder[i] = drawOrder[i-1];
        	drawOrder[i].setOwner(i);
        	i--;
		}
		if(start!=i) {
			drawOrder[i] = a;
			a.setOwner(i);
		}
		else {
			while(i+1<drawOrder.length && drawOrder[i+1]!=null && drawOrder[i+1].key()<key) {
				drawOrder[i] = drawOrder[i+1];
				drawOrder[i].setOwner(i);
				i++;
			}
		}
		if(start!=i) {
			drawOrder[i] = a;
			a.setOwner(i);
		}
	}
	
	public void run() {
	    // Builds the game only for a new round, when run() was started with loadProgress at 0 or
	    // 1.
	    if(loadProgress<=1) initGame();
	    try {
            // An intro of 8 frames rolls the player in with decaying thrust, from 75 down to 40,
            // before the main loop starts.
            while(mode==0&&frame++<8) {
                if(frame==3) player.setVisible(true);
                player.accelerate(80-frame*5, 0);
                player.step();
                timeBar.setValue((int)(endTime-System.currentTimeMillis()));
                repaint();
                BaseCanvas.sleep(80);
            }
            player.setVisible(true);
        	// Runs until paint's lastTime passes endTime or stage reaches 4.
        	while(lastTime <= endTime && stage < 4) {
                frame++;
                switch(mode) {
                case 1:
                    loadGame();
                    break;
                case 2:
                    saveGame();
                    break;
                }
            	if(frame == eventFrame) {
                    player.jump(98000);
            	}
            	// Only one direction applies per tick, checked in the order left, right, up, down;
            	// before frame 8, rightward thrust wins over up and down.
            	if(heldAction == Canvas.LEFT) {
            		player.accelerate(-60, 0);
            	}
            	else if(heldAction == Canvas.RIGHT || frame < 8) {
            		player.accelerate(60, 0);
            	}
            	else if(heldAction == Canvas.UP) {
            		player.accelerate(0, -60);
            	}
            	else if(heldAction == Canvas.DOWN) {
            		player.accelerate(0, 60);
            	}
        		player.step();
            	for(int i = 0; i<drawOrder.length; i++) {
            		Actor a = drawOrder[i];
            		if(a == null) continue;
            		if(a == player) continue;
                    if(((net.dalremex.midp.game.Layer)a).isVisible()) a.update(player);
            		insertSorted(a);
            	}
            	// Each tick takes 3500 ms of timeDelta off the deadline, so a pickup's 14000
            	// drains as 10500, 7000, 3500, then 0, removing 14000 ms over four ticks; below
            	// -2000, it gives 13100 ms back per tick.
            	if(player.timeDelta>2000L) {
            	    player.timeDelta-=3500L;
            	    endTime-=3500L;
            	}
            	else if(player.timeDelta<-2000L) {
            		player.timeDelta+=13100L;
            		endTime+=13100L;
            	}
            	if(barMode==1)
            		timeBar.setValue(10000*fps);
            	else if(barMode==2)
            		timeBar.setValue((int)Runtime.getRuntime().freeMemory()*10);
            	else if(barMode==4)
            		timeBar.setValue(1000*(10000+frame-paintTicks));
            	else
            		timeBar.setValue((int)(endTime-System.currentTimeMillis()));
            	repaint(0,0,128,128);
            	// Waits up to 90 ms for paint to notify, then sleeps 100 ms more, so a tick takes
            	// at least 100 ms.
            	synchronized(this) { 
        		    wait(90L); 
        		}
            	BaseCanvas.sleep(100);
            }
            // A positive deadline means the round ended by time or by stage, so the end screen is
            // painted once.
            if(endTime>0L) {
                finished=true;
                repaint();
                serviceRepaints();
            }
            // Clearing the thread and loadProgress lets the next paint start a new thread that
            // rebuilds the game.
            thread=null;
    		loadProgress=0;
            ((Bobby)midlet).menu.delete(6);
            // A negative end time is the new-game signal: this paint starts the next round.
            if(endTime<0L) repaint();
        }
        catch (Exception exception) {
        	exception.printStackTrace();
        }
	}
	
	public void keyReleased(int keyCode) {
		int gameAction = getGameAction(keyCode);
		// Cleared only when the released key is the one held, so releasing an older key keeps a
		// newer press.
		if(heldAction==gameAction) heldAction=0;
	}
	
	public void keyPressed(int keyCode) {
		// The pound key, key codes -21 and -7, or any key while no game thread runs, sends a
		// screen command to the midlet.
		if(keyCode == Canvas.KEY_POUND || keyCode == -21 || keyCode == -7 || thread==null) {
			((Bobby)midlet).commandAction(new Command("", Command.SCREEN, 1), null);
		}
		if(keyCode == '9') {
			player.jump(49000);
			if(soundOn) {
			    BaseCanvas.playTone(100, 50);
			}
		}
		// Save is only requested here; the loop performs it on its next tick.
		if(keyCode == '7') {
			mode = 2;
		}
		if(keyCode == '3') {
			cheatState = 1;
		}
		else if(keyCode == '1' && cheatState == 1) {
			cheatState = 2;
		}
		else if(keyCode == '8' && cheatState == 2) {
			cheatState = 3;
		}
		else if(cheatState == 3) {
			if(keyCode == '0') {
				barMode = 0;
			}
			if(keyCode == '1') {
				barMode = 1;
			}
			else if(keyCode == '2') {
				barMode = 2;
			}
			else if(keyCode == '4') {
				barMode = 4;
			}
			else if(keyCode == '5') {
				System.gc();
			}
			else if(keyCode == '6') {
				player.setFrame(24);
			}
			cheatState = 4;
		}
		// Every key, these digits included, also becomes the held game action.
		heldAction = getGameAction(keyCode);
	}
	
	protected void paint(Graphics g) {
		paintTicks++;
		// The end screen is drawn once, and clearing the flag makes later paints show the game.
		if(finished) {
		    if(stage==4) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 128);
                g.setFont(font);
                g.setColor(255, 255, 255);
                g.drawString("Gratulacje", 64, 20, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("Ukonczyles gre!", 64, 34, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("", 64, 48, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                g.setFont(font);
                g.setColor(255, 0, 0);
                g.drawString("KONIEC GRY", 64, 20, Graphics.HCENTER | Graphics.BOTTOM);
            }
            finished = false;
            return;
		}
		// Until loading reaches 1000 the loading screen is shown, and the first such paint with no
		// thread starts run().
		if(loadProgress != 1000) {
		    if(thread==null) {
		        thread = new Thread(this);
		        thread.start();
		    }
		    g.setColor(0, 0, 0);
		    g.fillRect(0, 0, 128, 128);
		    g.setColor(0xffffff);
		    g.setFont(font);
		    g.drawString(mode == 2 ? "Zapis..." : "Wczytywanie...", 64, 20, Graphics.HCENTER | Graphics.BOTTOM);
		    // The bar grows to 60 pixels at 1000.
		    g.fillRect(34, 22, 60*loadProgress/1000, 2);
		    return;
		} else if(paintTicks % 8 == 0) {
		    long t = System.currentTimeMillis();
		    fps = (int)(80000L/(t-lastTime));
		    lastTime = t;
		}
		scene.paint(g, 0, 0);
		// wake the game loop waiting in run()
		synchronized (this) { this.notifyAll(); }
		// Actors are drawn over the scene in drawOrder, so a lower key is drawn first and appears
		// underneath.
		for(int i=0; i<drawOrder.length; i++) {
			net.dalremex.midp.game.Layer a = (net.dalremex.midp.game.Layer)drawOrder[i];
			if(a != null && a.isVisible()) a.paint(g);
		}
	}
	
}
