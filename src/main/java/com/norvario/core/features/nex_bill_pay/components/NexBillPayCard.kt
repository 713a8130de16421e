/*
 * Renders one bill-pay account as a white rounded card with a delete control beside it. editFlag
 * switches the card between view and edit: while it is false the balance section and Pay Now
 * button show, and while it is true they collapse and a red delete circle appears. Money is
 * formatted through CurrencyFormatter and dates through DateFormatter. Clicks are handed back
 * through openURL and delete, so the caller owns navigation and removal.
 */
package com.norvario.core.features.nex_bill_pay.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.components.BasicSpacer
import com.norvario.core.features.nex_bill_pay.NexBillPayAccount
import com.norvario.core.utility.CurrencyFormatter
import com.norvario.core.utility.DateFormatter

// Content of the "Pay Now" button on the bill pay card
val payNowButtonContent: @Composable RowScope.() -> Unit = {
    NexBillPayBaseText("Pay Now", true, FontWeight.ExtraBold)
}

/**
 * editFlag is only read here; when the caller flips it, both AnimatedVisibility blocks recompose
 * with opposite visibility, so the balance section and the delete control are never both shown
 * once the animation settles.
 */
@Composable
fun NexCard(
    account: NexBillPayAccount,
    editFlag: MutableState<Boolean>,
    openURL: (String?) -> Unit,
    delete: () -> Unit,
) {


    Row(
        modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
    ) {
        // The card takes weight 0.9 of the outer row, leaving the rest to the delete control on
        // its right.
        Card(
            shape = RoundedCornerShape(14.dp), modifier = Modifier.weight(0.9f), backgroundColor = Color.White
        ) {
            Column(
                modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                NexBillPayBaseText("Account #: ${account.accountID}", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Divider(Modifier.padding(horizontal = 0.dp, vertical = 6.dp), color = Color.Black, thickness = 3.dp)
                NexBillPayBaseText("Account Name:")
                NexBillPayBaseText(account.name)

                // This section appears only when lastPayment is non-null; its text is the
                // formatted amount, then " on ", then the numeric date from DateFormatter.
                account.lastPayment?.let { lastPayment ->
                    Divider(Modifier.padding(horizontal = 0.dp, vertical = 6.dp), color = Color.Black, thickness = 3.dp)
                    NexBillPayBaseText("Last Payment:")
                    NexBillPayBaseText(CurrencyFormatter.getCurrency(lastPayment.amount) + " on ${DateFormatter.getSimpleNumericalDate(lastPayment.date)}")
                }

                // Wrapping the balances and the button here makes them collapse with an animation
                // when editing starts, and expand again when it ends.
                AnimatedVisibility(!editFlag.value) {
                    Column {
                        Divider(Modifier.padding(horizontal = 0.dp, vertical = 6.dp), color = Color.Black, thickness = 3.dp)
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // Previous balance
                            Column(Modifier.weight(0.5f)) {
                                // The previous balance lines appear only when previousBalance is
                                // non-null, while the current balance below is always shown, so
                                // this column can have two or four lines.
                                account.previousBalance?.let { prevBalance ->
                                    NexBillPayBaseText("Prev Balance:")
                                    NexBillPayBaseText(CurrencyFormatter.getCurrency(prevBalance))
                                }
                                // Current Balance
                                NexBillPayBaseText("Current Balance:")
                                NexBillPayBaseText(CurrencyFormatter.getCurrency(account.currentBalance))
                            }

                            // The right half sits on the same dark color as the Pay Now button;
                            // boldBase turns its text white and bold so it reads on that
                            // background.
                            Column(Modifier
                                .weight(0.5f)
                                .background(Color(0xFF192F50), RoundedCornerShape(14.dp))
                                .padding(horizontal = 8.dp, vertical = 6.dp)
                            ) {
                                NexBillPayBaseText("Total Balance:", boldBase = true)
                                NexBillPayBaseText(CurrencyFormatter.getCurrency(account.totalBalance), boldBase = true)
                                NexBillPayBaseText("Due Date:", boldBase = true)
                                NexBillPayBaseText(DateFormatter.getSimpleNumericalDate(account.dueDate), boldBase = true)
                            }
                        }
                        // The button is created only when payNowUrl is non-null; its click passes
                        // account.payNowUrl to openURL rather than the let parameter, and openURL
                        // accepts String?.
                        account.payNowUrl?.let {
                            Button(
                                onClick = { openURL(account.payNowUrl) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 10.dp)
                                    .defaultMinSize(minHeight = 48.dp),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF192F50))
                            ) {
                                payNowButtonContent()
                            }
                        }
                    }
                }
            }
        }

        // Shown only while editing, the mirror of the balance section's condition above.
        AnimatedVisibility(editFlag.value) {
            Row(
                modifier = Modifier.weight(0.1f), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole 32 dp circle is clickable and calls delete; the white bar is a Divider
                // 20 dp wide and 4 dp thick, centered in the circle.
                BasicSpacer(12)
                // Round red delete button with a white minus bar
                Box(
                    modifier = Modifier
                        .requiredSize(32.dp)
                        .clip(CircleShape)
                        .background(Color.Red)
                        .clickable { delete() },
                    contentAlignment = Alignment.Center
                ) {
                    Divider(
                        Modifier.width(20.dp), color = Color.White, thickness = 4.dp
                    )
                }
            }
        }
    }
}
