/*
 * Shows the game menu as an implicit list. Each entry either opens an info form or is passed by
 * index to the MIDlet's handleMenuItem. history keeps one target per list entry in the same order,
 * so an index picks its target, and forms return here through their back command.
 */
package net.dalremex.midp.bobby;

import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import net.dalremex.midp.arch.App;

public class MenuScreen extends List implements CommandListener {
	/**
	 * Holds this list for plain items and a Form for each info page. It is read with elementAt and
	 * never popped.
	 */
	Stack history = new Stack();
	public MenuScreen(Displayable prev){
		super("Menu gry", List.IMPLICIT, items, null);
		try{
			addCommands();
		} catch (Exception e){
			e.printStackTrace();
		}
		history.push(this);
	}
	public void addInfoPage(String title, String text){
		Form form = new Form(title);
		append(title, null);
		form.append(text);
		form.addCommand(new Command("Powrot", Command.BACK, 2));
		form.setCommandListener(this);
		history.push(form);
	}
	/**
	 * Changes only the shown text; the entry's target in history stays the same.
	 */
	public void setItemText(int index, String str){
		set(index, str, null);
	}
	public void addItem(String name){
		append(name, null);
		history.push(this);
	}
	private void addCommands() throws Exception{
		setCommandListener(this);
		addCommand(new Command("Powrot", Command.CANCEL, 1));
	    addCommand(new Command("Wybierz", Command.OK, 2));
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.EXIT){
			((CommandListener)App.midlet).commandAction(c, null);
		}else if(c.getCommandType() == Command.BACK){
			Display.getDisplay(App.midlet).setCurrent(this);
		}else{
			Object item = history.elementAt(getSelectedIndex());
			// Priority 1 is the cancel command added in addCommands.
			if (c.getPriority() == 1)
				((Bobby)App.midlet).handleMenuItem(-1);
			else if (item == this)
				((Bobby)App.midlet).handleMenuItem(this.getSelectedIndex());
			else
				Display.getDisplay(App.midlet).setCurrent((Displayable)item);
		}
	}
	static String[] items = {
		"Nowa gra"
	};
}
