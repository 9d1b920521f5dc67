package com.google.ar.core;

/** Stand-in for ARCore's trackable (ARCore is not served by any registry here; see README). */
public interface Trackable {
}
