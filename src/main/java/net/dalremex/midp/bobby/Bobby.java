/*
 * Starts the game. startApp shows a splash screen, builds the game canvas and its menu once, then
 * puts the game on screen with Menu and exit commands. commandAction and handleMenuItem switch
 * between the two screens and carry out menu choices. destroyApp saves progress unless the exit
 * item already has, which the exiting flag records.
 */
package net.dalremex.midp.bobby;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import net.dalremex.midp.arch.App;

public class Bobby
extends MIDlet
implements CommandListener {

    private Command menuCommand = new Command("Menu", Command.SCREEN, 90);


    private Command exitCommand = new Command("Koniec", Command.EXIT, 99);

    Display display;

    private Displayable current = null;
    /**
     * The exit menu item sets this after its own save, so destroyApp does not save a second time.
     */
    boolean exiting = false;
    GameCanvas game;
    MenuScreen menu;
    Canvas canvas;
    
    public Bobby(){
    	App.midlet = this;
    	display = Display.getDisplay(this);
    }
    
    /* 
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    @Override
	protected void destroyApp(boolean unconditional) {
        if (!exiting)
        	try {
        		game.saveGame();
        	} catch (Exception e) {
        		// trzeba wyrzucic, ale ubijanie aplikacji trza robic
        	}
        current = null;
        game = null;
    }
    
	/* 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	@Override
	protected void pauseApp() {
	}

	/* 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	@Override
	protected void startApp(){
		// Resumed after pauseApp, the running game and its menu are kept.
		if (game != null) return;
		// The splash is shown first and stays on screen until the game is set current below.
		canvas = new net.dalremex.midp.game.SplashCanvas();
        display.setCurrent(canvas);
    	try {
    		game = new GameCanvas();
    		menu = new MenuScreen(game);
    		// Menu indices follow append order: 0 is the list's initial item, 1 and 2 are these
    		// info pages, and 3, 4 and 5 are the items added below.
    		menu.addInfoPage("Instrukcja",
    				"2 - prawo-gora\n" +
    				"8 - lewo-dol\n" +
    				"4 - lewo-gora\n" +
    				"6 - prawo-dol\n" +
    				"\n" +
    				"Zadanie Bobbiego to znalezc 4 braci i przyprowadzic ich do planszy startowej.\n" +
    				"Unikaj wrogich droidow i szukaj 'zrodel czasu'.");
    		menu.addInfoPage("O grze",
					"(c)2003 Example Publisher\n" +
					"coding by Example Studio");
    		menu.addItem("Koniec");
    		menu.addItem("Wibrator: -");
    		menu.addItem("Wczytaj gre");
            current = game;        
            current.setCommandListener(this);
            current.addCommand(exitCommand);
            current.addCommand(menuCommand);
            display.setCurrent(current);
        } catch (Exception e){
        	// Jakas jaskiniowa obsluga bledow jest jeszcze gorsza niz zadna obsluga bledow.
        }
	}
	
	/**
	 * Takes a list index from MenuScreen, or -1 from its cancel command. -1 matches no case and
	 * falls through to the final check.
	 */
	public void handleMenuItem(int id){
		switch (id){
		case 0:
			game.endTime = -1;
			break;
		case 3:
			try {
				game.saveGame();
			} catch (Exception e){
				// Jw...
			}
			exiting = true;
			destroyApp(false);
			notifyDestroyed();
			return;
		// Flips the shared sound flag and relabels the same item with + or -, while the menu stays
		// on screen.
		case 4:
			GameCanvas.soundOn = !GameCanvas.soundOn;
			menu.setItemText(4, "Wibrator: " + (GameCanvas.soundOn ? "+" : "-"));
			return;
		case 5 :
			game.mode = 1;
			break;
		case 6:
			game.mode = 2;
			break;
		}
		// Cases 3 and 4 have already returned. The rest go back to the game once it has made load
		// progress, or right away for a new game.
		if(game.loadProgress > 0 || id == 0)
			display.setCurrent(game);
	}
	public void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == Command.EXIT) {
    		// destroyApp saves the game on this path, because exiting is still false.
    		destroyApp(false);                                    
            notifyDestroyed();
        } else if (c.getCommandType() == Command.SCREEN){
        	display.setCurrent(menu);
        }
    }
	
}
