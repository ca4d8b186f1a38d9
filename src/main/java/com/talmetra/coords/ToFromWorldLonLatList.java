/*
 * Converts longitude/latitude lists to and from world coordinates through a coordinate system.
 * toWC projects the points, scales them by the system's meter factor and places them on the ground
 * plane. fromWC reverses those steps and then unprojects back to degrees.
 */
package com.talmetra.coords;

public class ToFromWorldLonLatList implements IToFromWorld<LonLatList> {

    private CoordSys coordSys;

    public ToFromWorldLonLatList(CoordSys coordSys) {
        this.coordSys = coordSys;
    }

    @Override
    public double[] toWC(LonLatList worldLonLats) throws ProjectionException {
        double[] lons = worldLonLats.getLons();
        double[] lats = worldLonLats.getLats();
        double toMeter = coordSys.getToMeter();
        // After this call, the lons and lats arrays are read as the projected coordinates.
        coordSys.projectLonLatDeg(lons, lats);
        double[] lcs = new double[worldLonLats.size() * 3];
        for (int i = worldLonLats.size() - 1; i >= 0; i--) {
            lcs[i * 3] = lons[i] * toMeter;
            lcs[i * 3 + 1] = 0;
            // Each point becomes (x, 0, z) with z negated, so northing runs toward negative z. For
            // example, projected (500, 1000) with toMeter 1 gives (500, 0, -1000).
            lcs[i * 3 + 2] = lats[i] * -toMeter;
        }
        return lcs;
    }

    @Override
    public LonLatList fromWC(double[] lcs) throws ProjectionException {
        LonLatList worldLonLats = new LonLatList();
        double lons[] = new double[lcs.length / 3];
        double lats[] = new double[lcs.length / 3];
        double toMeter = coordSys.getToMeter();
        for (int i = 0; i < lons.length; i++) {
            // This reverses toWC's scaling and sign. The middle value of each triple is never
            // read, so heights are dropped.
            lons[i] = lcs[i*3] / toMeter;
            lats[i] = lcs[i*3 + 2] / -toMeter;
        }
        coordSys.unproject2DLonLatDeg(lons, lats);
        worldLonLats.set(lons, lats);
        return worldLonLats;
    }

    @Override
    public String toString() {
        return CoordSysUtilities.toString(LonLatList.class, coordSys);
    }

}
