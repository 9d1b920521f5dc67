/*
 * Declares an empty public final class with no fields or methods.
 */
package tw.renvofen.cleanroom;

public final class WorkspaceShellModel$$ExternalSyntheticBackport3 {
}
