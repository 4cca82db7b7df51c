/*
 * Keeps one chart driver's id, name, colour and a list of race positions indexed by lap.
 * setPosition grows the list as needed and stores 1-based positions as 0-based, and getPosition
 * reads them back for LapChart's row order and line drawing.
 */
package com.jallador.m2active.client.custom;

import com.jallador.m2active.client.ObjectList;

class DriverInfo {

    Double driverId;
    int color;
    String name;
    ObjectList positions;

    public DriverInfo(Double driverId, String name, int color) {
        this.driverId = driverId;
        this.color = color;
        this.name = name;
        this.positions = new ObjectList(0, 1);
    }

    public void setPosition(int lap, int position) {
        if (positions.size() < lap + 1) {
            positions.ensureSize(lap + 1);
        }
        // zero based positions internally
        positions.setAt(new Integer(position - 1), lap);
    }

    public int getPosition(int lap) {
        int position = -1;
        if (positions.size() > lap && lap >= 0) {
            Integer stored = (Integer) positions.elementAt(lap);
            // An unset lap inherits the previous lap's value, bottoming out at -1 below lap 0.
            position = stored != null ? stored.intValue() : getPosition(lap - 1);
        }
        return position;
    }

    public int getLapCount() {
        return positions.size();
    }
}
