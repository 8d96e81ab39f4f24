package cc.rocket.kylin.message.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The pay-result parser the Alipay handlers use to decide paid (9000), pending (8000) or failed. */
public class PayResultTest {

	@Test
	public void readsStatusAndResultWhateverTheirOrderAndContent() {
		b_2 paid = new b_2("resultStatus={9000};memo={};result={{\"response\":{\"code\":\"10000\"}};sign={s}}");
		assertEquals("9000", paid.a());
		assertEquals("{\"response\":{\"code\":\"10000\"}};sign={s}", paid.b());

		b_2 cancelled = new b_2("memo={user cancelled};result={};resultStatus={6001}");
		assertEquals("6001", cancelled.a());
		assertEquals("", cancelled.b());
	}

	@Test
	public void missingOrUnparseableResultHasNoStatus() {
		assertNull(new b_2(null).a());
		assertNull(new b_2("not a pay result").a());
	}
}
