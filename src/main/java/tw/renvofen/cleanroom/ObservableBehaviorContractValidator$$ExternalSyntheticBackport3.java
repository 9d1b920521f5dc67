/*
 * Empty final class in this package, with no fields or methods.
 */
package tw.renvofen.cleanroom;

public final class ObservableBehaviorContractValidator$$ExternalSyntheticBackport3 {}
