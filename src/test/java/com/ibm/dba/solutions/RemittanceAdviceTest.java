package com.ibm.dba.solutions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import baca.Block;
import baca.Page;
import baca.Table;
import baca.TableRow;

class RemittanceAdviceTest {

	private static final String HEADERS = "Invoice Date Amount";

	private static RemittanceAdvice parse(String totalText, TableRow... rows) {
		Page page = new Page(new Block[] { new Block("ACME Corp"), new Block("Total paid", totalText) }, new Table[] { new Table(rows) });
		return RemittanceAdvice.createRemittanceAdviceFromCA(new Page[] { page }, HEADERS);
	}

	private static AccountReceivable ar(String documentNumber, String clearedStatus) {
		AccountReceivable ar = new AccountReceivable();
		ar.setDocumentNumber(documentNumber);
		ar.setClearedStatus(clearedStatus);
		return ar;
	}

	private static List<String> docs(RemittanceAdvice ra) {
		return ra.getRemittances().stream().map(Remittance::getDocumentNumber).collect(Collectors.toList());
	}

	@Test
	void parsesAnAdviceAndKeepsOnlyLinesWithAnOpenReceivable() throws Exception {
		RemittanceAdvice ra = parse("1,500.50",
				new TableRow("Payment advice", "ACME Corp", ""),
				new TableRow("Amount", "Invoice No", "Invoice Date"),
				new TableRow("1,200.00", " INV-1 ", "12/15/2020"),
				new TableRow("300.50", "INV-2", "not a date"));
		assertEquals(List.of("INV-1", "INV-2"), docs(ra));
		assertEquals(1200.0, ra.getRemittances().get(0).getLineAmount());
		assertNotNull(ra.getRemittances().get(0).getDate());
		assertNull(ra.getRemittances().get(1).getDate());
		assertEquals("not a date", ra.getRemittances().get(1).getDateAsString());
		assertEquals(1500.5, ra.getTotalAmount());

		RemittanceAdvice matched = RemittanceAdvice.createValidRemittancesFromARs(
				Arrays.asList(ar("INV-1", "No"), ar("INV-2", "Yes")), ra);
		assertEquals(List.of("INV-1"), docs(matched));
		assertEquals(1200.0, matched.getTotalAmount());
		assertEquals(2, ra.getRemittances().size());
		assertEquals(1500.5, ra.getTotalAmount());
	}

	@Test
	void matchRules() throws Exception {
		// a total the last block does not state is not taken; a short row ends the table
		RemittanceAdvice ra = parse("999.00",
				new TableRow("Invoice No", "Invoice Date", "Amount"),
				new TableRow("INV-1", "04-Dec-2020", "100.00"),
				new TableRow("INV-2", "04-Dec-2020", "200.00"),
				new TableRow("subtotal", "300.00"),
				new TableRow("INV-3", "04-Dec-2020", "50.00"));
		assertEquals(List.of("INV-1", "INV-2"), docs(ra));
		assertEquals(0.0, ra.getTotalAmount());

		// cleared status is compared ignoring case; unknown documents are dropped
		ra.setTotalAmount(300.0);
		RemittanceAdvice matched = RemittanceAdvice.createValidRemittancesFromARs(
				Arrays.asList(ar("INV-1", "YES"), ar("INV-2", "no"), ar("INV-9", "No")), ra);
		assertEquals(List.of("INV-2"), docs(matched));
		assertEquals(200.0, matched.getTotalAmount());
		assertEquals(0, RemittanceAdvice.createValidRemittancesFromARs(List.of(), ra).getRemittances().size());
	}

	@Test
	void totalsOnALastPageWithoutTablesAreMatchedToTheCent() {
		// an empty amount counts as 0, an impossible date gives no date, the totals page has no table
		Page lines = new Page(new Block[] { new Block("ACME Corp") }, new Table[] { new Table(
				new TableRow("Invoice No", "Amount", "Invoice Date"),
				new TableRow("INV-1", "100.10", "12/15/2020"),
				new TableRow("INV-2", "200.20", "02/30/2021"),
				new TableRow("INV-3", "", "04-Dec-2020")) });
		Page totals = new Page(new Block[] { new Block("Total paid", "300.30") }, null);
		RemittanceAdvice ra = RemittanceAdvice.createRemittanceAdviceFromCA(new Page[] { lines, totals }, HEADERS);
		assertEquals(List.of("INV-1", "INV-2", "INV-3"), docs(ra));
		assertNull(ra.getRemittances().get(1).getDate());
		assertEquals(300.3, ra.getTotalAmount());
	}
}
