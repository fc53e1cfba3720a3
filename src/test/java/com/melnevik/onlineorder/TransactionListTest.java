/*
 * Signs a user in, opens the transaction list and checks it against the credit row that the server
 * holds for that user. The header shows the credit and the name. The list shows a date row
 * followed by the transaction row, built from that same server row.
 */
package com.melnevik.onlineorder;

import static com.melnevik.onlineorder.ProfileTest.laidOut;
import static com.melnevik.onlineorder.ProfileTest.text;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

import java.util.Map;

public class TransactionListTest extends ServerTestBase {

    @Test
    public void showsTheServersCreditAndItsTransactions() throws Exception {
        int id = ProfileTest.signIn("Ali");
        TransactionList screen = start(TransactionList.class, null);
        ListView list = screen.findViewById(R.id.transactionListview);
        waitFor(() -> list.getAdapter() != null);
        laidOut(list);

        // Finds the server's credit row for this user; get() fails the test if there is none.
        Map<String, String> gift = server.rows("credit").stream().filter(c -> c.get("users_ID").equals(String.valueOf(id))).findFirst().get();
        // %,d writes the amount with grouping separators, as the screen shows it.
        assertEquals(String.format("%,d", Integer.parseInt(gift.get("amount"))), text(screen, R.id.txtCredit));
        assertEquals("Ali", text(screen, R.id.txtUsername));
        assertEquals(2, list.getChildCount());
        // The date row shows the first ten characters of created_at, and the transaction row shows
        // the five characters from index 11.
        assertEquals(gift.get("created_at").substring(0, 10), text(list.getChildAt(0), R.id.txtDate));
        // The amount is formatted with grouping and followed by the literal suffix the row shows.
        assertEquals(String.format("%,d", Integer.parseInt(gift.get("amount"))) + " تومان +", text(list.getChildAt(1), R.id.txtCredits));
        assertEquals(gift.get("reason"), text(list.getChildAt(1), R.id.txtReason));
        assertEquals(gift.get("created_at").substring(11, 16), text(list.getChildAt(1), R.id.txtTime));
    }
}
