// A path over the map's cells that a unit follows.
public final class Route {

    final Background2 map;
    boolean loop;
    boolean reverse;
    int startIndex;
    int[] points;

    public Route(Background2 map) {
        // Only the map is set here; the path fields are filled in afterwards.
        this.map = map;
    }
}
