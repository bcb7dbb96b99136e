// Stand-in for PlayHaven's PlayHavenException, not the real library.
package com.playhaven.android;

public class PlayHavenException extends Exception {
}
