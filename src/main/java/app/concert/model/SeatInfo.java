/*
 * Holds seat choices by floor, area, row and seat; each list stays null until fromJson fills it.
 */
package app.concert.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SeatInfo implements Serializable {
    public ArrayList<String> floors = null;
    public ArrayList<String> areas = null;
    public ArrayList<String> rows = null;
    public ArrayList<String> seats = null;
}
