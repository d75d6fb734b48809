/*
 * Unit tests for small helpers: form field keywords, the SOAP object builder, minimum-time
 * operations, the single-fetch cache, Bundle and enum helpers, the proxy mock, and clean-up
 * actions. Helpers that answer from a background thread are awaited with AppStart.waitFor, which
 * runs the main looper until the awaited results have arrived.
 */
package com.seltevo.tukuoroclient;

import android.os.Bundle;

import com.seltevo.tukuoroclient.Communication.SoapyObjectBuilder;
import com.seltevo.tukuoroclient.TukuProxy.FieldsBuilder;
import com.seltevo.tukuoroclient.TukuProxy.ProxyDialogField;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxyMock;
import com.seltevo.tukuoroclient.utils.Destroyer;
import com.seltevo.tukuoroclient.utils.EnumUtils;
import com.seltevo.tukuoroclient.utils.IntentUtils;
import com.seltevo.tukuoroclient.utils.SingletonFetcher;
import com.seltevo.tukuoroclient.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void fieldKeywordsStripSpacesOrUseTheSystemName() {
        // The builder's two arguments wrap every keyword: "Due Date" becomes "ADueDateB" with
        // spaces removed, while the display name keeps them and is joined with spaces. SystemName
        // replaces the name in the keyword only, giving "Acost_eurB". Required applies to the
        // field just added, and order counts from 1 in the order fields were added.
        List<ProxyDialogField> fields = new FieldsBuilder("A", "B").freeText("Due Date").Required()
                .numInt("Price").SystemName("cost_eur").getFields();
        assertEquals("ADueDateB", fields.get(0).getKeyword());
        assertEquals("A Due Date B", fields.get(0).getDisplayName());
        assertTrue(fields.get(0).getRequired());
        assertEquals("Acost_eurB", fields.get(1).getKeyword());
        assertEquals(1, fields.get(0).getOrder());
        assertEquals(2, fields.get(1).getOrder());
    }

    @Test
    public void soapyObjectBuilderRefusesEmptyAndRepeatedNames() {
        // Empty, null and repeated names each throw an Error and leave the stored values as they
        // were, so the single pair survives.
        SoapyObjectBuilder builder = new SoapyObjectBuilder("http://www.seltevo.com/", "Login").put("user", "anna");
        assertThrows(Error.class, () -> builder.put("", "x"));
        assertThrows(Error.class, () -> builder.put(null, "x"));
        assertThrows(Error.class, () -> builder.put("user", "bob"));
        assertEquals(Collections.singletonMap("user", "anna"), builder.Build().getValues());
        // The soap action is the namespace followed directly by the method name. Build can be
        // called more than once.
        assertEquals("http://www.seltevo.com/Login", builder.Build().getSoapAction());
    }

    @Test
    public void minTimeOperationWaitsItsTimeAndReportsTheError() throws Exception {
        // Slot 0 gets the success run's elapsed milliseconds, slot 1 the failing run's error.
        // start is taken once before both runs, so the 300 ms bound is measured from before the
        // first run began.
        final Object[] results = new Object[2];
        final RuntimeException failure = new RuntimeException("no server");
        final long start = System.nanoTime();
        for (final int fails : new int[]{0, 1}) {
            new MinTimeOperation(300, RuntimeEnvironment.getApplication(), new MinTimeOperation.MinTimeOperationDelegate() {
                // The loop variable is final so the anonymous delegate can read it: 0 returns at
                // once, 1 throws.
                public void doLogic() { if (fails == 1) throw failure; }
                public void doResult() { results[fails] = (System.nanoTime() - start) / 1000000; }
                public void doError(Throwable e) { results[fails] = e; }
            }).start();
        }
        AppStart.waitFor(() -> results[0] != null && results[1] != null);
        // doLogic returns immediately, yet doResult is expected to run no sooner than 300 ms after
        // the start.
        assertTrue(results[0].toString(), (Long) results[0] >= 300);
        // The error is delivered as the same instance, not wrapped.
        assertSame(failure, results[1]);
    }

    @Test
    public void singletonFetcherFetchesOnceForAllListeners() throws Exception {
        // Registering alone starts a fetch, as the reset test below shows without calling run.
        // Here run therefore overlaps that fetch, and the counter must still end at 1.
        final AtomicInteger fetches = new AtomicInteger();
        SingletonFetcher<String> fetcher = new SingletonFetcher<String>() {
            protected String fetchThing() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return "thing " + fetches.incrementAndGet();
            }
        };
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        SingletonFetcher.Listener<String> listener = (thing, err) -> got.add(thing);
        fetcher.registerForThing(listener);
        fetcher.run();
        // This listener registers after run has returned and is served from the value already
        // fetched.
        fetcher.registerForThing(listener);
        AppStart.waitFor(() -> got.size() >= 2);
        // The assertion follows at once, so with a cached value this third listener is expected to
        // be called before registerForThing returns: three copies of "thing 1".
        fetcher.registerForThing(listener);
        assertEquals(1, fetches.get());
        assertEquals(Collections.nCopies(3, "thing 1"), got);
    }

    @Test
    public void singletonFetcherResetForgetsTheLastError() throws Exception {
        final AtomicInteger fetches = new AtomicInteger();
        SingletonFetcher<String> fetcher = new SingletonFetcher<String>() {
            protected String fetchThing() {
                // Only the first fetch fails; later ones succeed.
                if (fetches.incrementAndGet() == 1) throw new IllegalStateException("offline");
                return "thing";
            }
        };
        final Object[] failed = new Object[1];
        fetcher.registerForThing((thing, err) -> failed[0] = err);
        AppStart.waitFor(() -> failed[0] != null);
        // After the reset the failed result is no longer handed out, so the next registration
        // fetches again and gets "thing" with a null error.
        fetcher.resetData();
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());
        fetcher.registerForThing((thing, err) -> got.addAll(Arrays.asList(thing, err)));
        AppStart.waitFor(() -> got.size() == 2);
        assertEquals(Arrays.<Object>asList("thing", null), got);
    }

    @Test
    public void serializedArrayIsTypedMissingIsNullWrongTypeThrows() {
        Bundle bundle = new Bundle();
        // Both arrays are stored as Object[]: the first can be copied into a String[], while the
        // second holds an Integer.
        bundle.putSerializable("names", new Object[]{"a", "b"});
        bundle.putSerializable("mixed", new Object[]{"a", 1});
        String[] names = IntentUtils.getSerializedArray(bundle, "names", String.class);
        assertArrayEquals(new String[]{"a", "b"}, names);
        assertNull(IntentUtils.getSerializedArray(bundle, "none", String.class));
        // A missing key gives null, while an element of the wrong type throws ClassCastException
        // rather than being skipped.
        assertThrows(ClassCastException.class, () -> IntentUtils.getSerializedArray(bundle, "mixed", String.class));
    }

    @Test
    public void enumValueFallsBackToDefaultFirstConstantOrGivenError() {
        // An exact name gives its constant, and an unknown name gives the default. Without a
        // default the first constant is used, FreeText here. Given an Error instead, that same
        // Error is thrown.
        assertEquals(ProxyDialogField.Type.Number, EnumUtils.getEnumValue(ProxyDialogField.Type.class, "Number", ProxyDialogField.Type.Generic));
        assertEquals(ProxyDialogField.Type.Generic, EnumUtils.getEnumValue(ProxyDialogField.Type.class, "Money", ProxyDialogField.Type.Generic));
        assertEquals(ProxyDialogField.Type.FreeText, EnumUtils.getEnumValue(ProxyDialogField.Type.class, "Money"));
        Error unknown = new Error("unknown type");
        assertSame(unknown, assertThrows(Error.class, () -> EnumUtils.getEnumValue(ProxyDialogField.Type.class, "Money", unknown)));
    }

    @Test
    public void proxyMockFailsOnlyTheNextSubmitAndJudgesPasswords() throws Exception {
        // Zero delays make the mock answer at once. Both error flags are one-shot: the first
        // submit reports an error and the second succeeds. Waiting after each call keeps the
        // replies in call order.
        TukuServiceProxyMock.generalSettings.minDelaySeconds = 0;
        TukuServiceProxyMock.generalSettings.maxDelaySeconds = 0;
        TukuServiceProxyMock mock = new TukuServiceProxyMock();
        final List<Object> replies = new ArrayList<>();
        TukuServiceProxy.SubmitUserInfoListener submitted = new TukuServiceProxy.SubmitUserInfoListener() {
            public void OnResult(TukuServiceProxy.SubmitUserInputReply result) { replies.add(result); }
            public void OnError(Exception ex) { replies.add("error"); }
        };
        TukuServiceProxy.ChangePasswordListener changed = new TukuServiceProxy.ChangePasswordListener() {
            public void OnResult(boolean success) { replies.add(success); }
            public void OnError(Exception ex) { replies.add("error"); }
        };
        TukuServiceProxyMock.submitSettings.ServerErrorOnNext = true;
        TukuServiceProxyMock.submitSettings.CommunicationErrorOnNext = true;
        mock.SubmitUserInputDetails("anna", new ArrayList<TukuServiceProxy.UserInputItem>(), submitted);
        AppStart.waitFor(() -> replies.size() == 1);
        mock.SubmitUserInputDetails("anna", new ArrayList<TukuServiceProxy.UserInputItem>(), submitted);
        AppStart.waitFor(() -> replies.size() == 2);
        // The new password decides the reply: "error-fail" leads to OnError, while "failing" gives
        // a result of false.
        mock.ChangePassword("anna", "old", "error-fail", changed);
        AppStart.waitFor(() -> replies.size() == 3);
        mock.ChangePassword("anna", "old", "failing", changed);
        AppStart.waitFor(() -> replies.size() == 4);
        assertEquals(Arrays.<Object>asList("error", TukuServiceProxy.SubmitUserInputReply.Success, "error", false), replies);
    }

    @Test
    public void destroyerRunsEveryActionPastAFailureAndStringRules() {
        final List<String> ran = new ArrayList<>();
        Destroyer destroyer = new Destroyer();
        // The first action throws, yet destroy still runs the second and does not pass the
        // exception on.
        destroyer.register(() -> { throw new IllegalStateException("first fails"); });
        destroyer.register(() -> ran.add("second"));
        destroyer.destroy();
        assertEquals(Collections.singletonList("second"), ran);

        // A single space counts as not empty, so text is not trimmed. empty holds when any
        // argument is empty or null.
        assertTrue(StringUtils.notEmpty("a", " "));
        assertTrue(StringUtils.empty("a", ""));
        assertTrue(StringUtils.empty("a", (CharSequence) null));
    }
}
