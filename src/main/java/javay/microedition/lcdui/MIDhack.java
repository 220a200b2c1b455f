package javay.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * The base of the browser's MIDlet: a plain MIDlet, so that Display.getDisplay takes it.
 */
public abstract class MIDhack extends MIDlet {
}
