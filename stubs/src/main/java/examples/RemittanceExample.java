package examples;

import baca.Block;
import baca.Page;
import baca.Table;
import baca.TableRow;

import com.ibm.dba.solutions.AccountReceivable;
import com.ibm.dba.solutions.Remittance;
import com.ibm.dba.solutions.RemittanceAdvice;

import java.util.ArrayList;
import java.util.List;

/**
 * Example for com.ibm.dba.solutions: builds a RemittanceAdvice from a small extraction result (one page, one
 * table, the total in the last block), then matches its lines against open and cleared receivables.
 * Run: java -cp target/deployment-automation.jar examples.RemittanceExample
 */
public class RemittanceExample {

	public static void main(String[] args) throws Exception {
		Table table = new Table(
				new TableRow("Payment advice", "ACME Corp", ""),
				new TableRow("Invoice No", "Invoice Date", "Amount"),
				new TableRow("INV-1001", "04-Dec-2020", "1,200.00"),
				new TableRow("INV-1002", "12/15/2020", "300.50"));
		Page page = new Page(new Block[] { new Block("ACME Corp remittance advice"), new Block("Total paid", "1,500.50") },
				new Table[] { table });
		RemittanceAdvice ra = RemittanceAdvice.createRemittanceAdviceFromCA(new Page[] { page }, "Invoice Date Amount");

		List<AccountReceivable> ars = new ArrayList<AccountReceivable>();
		ars.add(receivable("INV-1001", "No"));
		ars.add(receivable("INV-1002", "Yes"));
		RemittanceAdvice matched = RemittanceAdvice.createValidRemittancesFromARs(ars, ra);

		System.out.println();
		System.out.println("Remittance advice, total " + ra.getTotalAmount() + ":");
		for (Remittance r : ra.getRemittances()) {
			String status = matched.getRemittances().contains(r) ? "matched an open receivable" : "no open receivable, dropped";
			System.out.println("  " + r.getDocumentNumber() + "  " + r.getDateAsString() + "  " + r.getLineAmount() + "  " + status);
		}
		System.out.println("Total of the matched lines: " + matched.getTotalAmount());
	}

	private static AccountReceivable receivable(String documentNumber, String clearedStatus) {
		AccountReceivable ar = new AccountReceivable();
		ar.setDocumentNumber(documentNumber);
		ar.setClearedStatus(clearedStatus);
		return ar;
	}
}
