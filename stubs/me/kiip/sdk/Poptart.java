/* Stand-in for the Kiip SDK (a rewards ad service, not rebuilt here): only the members the app calls. */
package me.kiip.sdk;

public class Poptart {
}
