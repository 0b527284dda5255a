/*
 * The lion and tiger game's screen, hosting LionView.
 */
package dev.a1chat.nat;

/** Lion and tiger screen. */
public class LionActivity extends Page {
}
