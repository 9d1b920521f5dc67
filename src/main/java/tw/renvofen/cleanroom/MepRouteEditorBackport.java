/*
 * Declares a final public class in the cleanroom package without members.
 */
package tw.renvofen.cleanroom;

public final class MepRouteEditorBackport {
}
