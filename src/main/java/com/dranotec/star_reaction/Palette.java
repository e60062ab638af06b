/*
 * Shared colors for the game's interface. The fields are static and not final, so callers such as
 * TutorialObject copy one before changing it.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Color;

public final class Palette {
   public static Color navyShadow = new Color(30,30,60,1);
   public static Color blueAccent = new Color(60,60,180,1);
   public static Color charcoal = new Color(45,45,45,1);
   public static Color tealAccent = new Color(30, 120, 150,1);
   public static Color purpleAccent = new Color(120, 30, 150,1);
   public static Color indigoMid = new Color(75,75,150,1);
}
