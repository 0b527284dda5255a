/*
 * The fish game's screen: balance, bet chips and the FishView.
 */
package dev.a1chat.nat;

/** Fish game screen. */
public class FishActivity extends Page {
}
