/*
 * Checks two helpers: the SOAP request that SubmitQueryForUserTask builds, and the round trip of a
 * Bundy subclass through a Bundle.
 */
package com.seltevo.common.IceSoapWrapper;

import android.os.Bundle;

import com.seltevo.common.Bundies.Bundy;
import com.seltevo.common.Bundies.BundyIgnore;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy;
import com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl.SubmitQueryForUserTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonHelpersTest {

    @Test
    public void builtRequestHoldsTextsAndNestedLists() {
        // Two items: one with two values, one of them non-ASCII, and one with null values. The
        // expected XML writes each value as its own string element in the given order, and null
        // values as an empty Values element.
        TukuIceSoapTask<?> task = new SubmitQueryForUserTask("anna", "q1", new ArrayList<>(Arrays.asList(
                new TukuServiceProxy.UserInputItem("city", new String[]{"Berlin", "Köln"}),
                new TukuServiceProxy.UserInputItem("year", null))));
        String xml = task.GetEnvelope().toString();
        // Only the Body is matched with contains, so the envelope's other parts are not pinned by
        // this test.
        assertTrue(xml, xml.contains("<soapenv:Body><tuk:Query_SubmitQueryForUser><tuk:tukUserName>anna</tuk:tukUserName>"
                + "<tuk:QueryId>q1</tuk:QueryId><tuk:input><tuk:UserInputItem><tuk:Key>city</tuk:Key><tuk:Values>"
                + "<tuk:string>Berlin</tuk:string><tuk:string>Köln</tuk:string></tuk:Values></tuk:UserInputItem>"
                + "<tuk:UserInputItem><tuk:Key>year</tuk:Key><tuk:Values /></tuk:UserInputItem></tuk:input>"
                + "</tuk:Query_SubmitQueryForUser></soapenv:Body>"));
    }

    public enum Mode { Off, On, Auto }

    /**
     * Public fields are expected to go into the Bundle unless marked BundyIgnore. The Bundle
     * constructor reads them back through super.
     */
    public static class Args extends Bundy {
        public int count;
        public String name;
        public Mode mode;
        public Date when;
        @BundyIgnore
        public String scratch;

        public Args() {
        }

        public Args(Bundle bundle) {
            super(bundle);
        }
    }

    @Test
    public void bundyRoundTripSkipsIgnoredFields() {
        Args args = new Args();
        args.count = 7;
        args.name = "kitchen";
        args.mode = Mode.Auto;
        args.when = new Date(1234);
        args.scratch = "not sent";
        Bundle bundle = args.ToBundle();
        // Shows only that the ignored field's key is absent from the Bundle.
        assertFalse(bundle.containsKey("bundy_scratch"));

        Args back = new Args(bundle);
        // The Date is compared by its milliseconds, 1234, so the value must survive the round trip
        // exactly.
        assertEquals("7 kitchen Auto 1234", back.count + " " + back.name + " " + back.mode + " " + back.when.getTime());
        assertNull(back.scratch);
        // A missing enum value reads back as the first constant, Off, not as null.
        assertEquals(Mode.Off, new Args(new Bundle()).mode);
    }
}
