/*
 * Checks that PayResult pulls resultStatus and result out of an Alipay result string whatever the
 * key order, and that null or unstructured input gives a null status.
 */
package cc.rocket.kylin.message.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The pay-result parser the Alipay handlers use to decide paid (9000), pending (8000) or failed. */
public class PayResultTest {

	@Test
	public void readsStatusAndResultWhateverTheirOrderAndContent() {
		// The expected result runs to the last closing brace, so its nested braces and the
		// trailing sign part stay inside it.
		PayResult paid = new PayResult("resultStatus={9000};memo={};result={{\"response\":{\"code\":\"10000\"}};sign={s}}");
		assertEquals("9000", paid.getResultStatus());
		assertEquals("{\"response\":{\"code\":\"10000\"}};sign={s}", paid.getResult());

		PayResult cancelled = new PayResult("memo={user cancelled};result={};resultStatus={6001}");
		assertEquals("6001", cancelled.getResultStatus());
		assertEquals("", cancelled.getResult());
	}

	@Test
	public void missingOrUnparseableResultHasNoStatus() {
		assertNull(new PayResult(null).getResultStatus());
		assertNull(new PayResult("not a pay result").getResultStatus());
	}
}
