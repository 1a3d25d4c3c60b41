/*
 * Immutable pair of a zone label and a drawable resource id, one per row in the zone dialog's
 * list.
 */
package com.prireto.incar.controller.Massage;

public final class MassageZoneItem {
    private int iconRes;
    private String label;

    public MassageZoneItem(String label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getIconRes() {
        return this.iconRes;
    }
}
