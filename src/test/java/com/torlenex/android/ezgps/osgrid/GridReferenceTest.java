package com.torlenex.android.ezgps.osgrid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GridReferenceTest {

    @Test
    public void osgb36PositionProjectsToTheOrdnanceSurveyWorkedExample() {
        // The Ordnance Survey's worked example of the projection: 52°39'27.2531"N 1°43'4.5177"E
        // (OSGB36) is E 651409.903, N 313177.270.
        GridReference reference = new LatLonPoint(52 + 39 / 60.0 + 27.2531 / 3600, 1 + 43 / 60.0 + 4.5177 / 3600).toGridReference();
        assertEquals(651409.903, reference.getEasting(), 0.001);
        assertEquals(313177.270, reference.getNorthing(), 0.001);
        assertEquals("TG 51409 13177", reference.format(GridReference.Precision.TEN_DIGITS));
    }

    @Test
    public void gpsFixOfNelsonsColumnGivesItsTenDigitReference() {
        // WGS84 51.50772N 0.12802W; the OS Helmert parameters give E 530012.57, N 180415.29 (PROJ).
        LatLonPoint fix = new LatLonPoint(51.50772, -0.12802);
        // Its result is not kept: the test relies on this call shifting fix itself from WGS84 to
        // OSGB36 before it is projected.
        fix.toOsgb36();
        GridReference reference = fix.toGridReference();
        // The tolerance is a metre, not a millimetre, because the datum shift is involved.
        assertEquals(530012.57, reference.getEasting(), 1);
        assertEquals(180415.29, reference.getNorthing(), 1);
        // TQ names the 100 km square, so 530012 E and 180415 N become 30012 and 80415.
        assertEquals("TQ 30012 80415", reference.format(GridReference.Precision.TEN_DIGITS));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPointOffTheGridIsRefused() {
        // Paris lies south of the grid's false origin.
        LatLonPoint paris = new LatLonPoint(48.8583, 2.2945);
        paris.toOsgb36();
        // Paris gives a negative northing, and the projection refuses it.
        paris.toGridReference();
    }
}
