/*
 * Four medal tiers that MedalPanel displays, from empty to gold.
 */
package com.dranotec.star_reaction;

public enum MedalType {
    EMPTY, BRONZE, SILVER, GOLD;

    private static MedalType fromName(String name) {
        return Enum.valueOf(MedalType.class, name);
    }
}
