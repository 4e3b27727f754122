// A plain stand-in for Processing for Android's PGraphics: the project only declares a field of it.
package processing.core;

public class PGraphics {
}
