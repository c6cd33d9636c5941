/*
 * Fetches the wallet data from the server once on create and shows its balance, formatted as
 * money, in a single text view. A progress indicator covers the request, and both the success and
 * the error callback dismiss it before filling the balance or showing a toast.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AccountStats;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.AppUtils;

import io.reactivex.functions.Consumer;

/** The user's wallet: its balance as the server's wallet page holds it. */
public class WalletActivity extends BaseActivity {

    /**
     * Plain launcher intent; the screen reads no extras.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, WalletActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final TextView balanceView = (TextView) findViewById(R.id.wallet_balance);
        // Shown before the request starts so it stays up for the whole call; each callback below
        // closes it.
        showProgress();
        addDisposable(JZApp.getJzNetApi().getWalletData()
                .compose(JZApp.<ApiResponse<AccountStats>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<AccountStats>>() {
                    @Override
                    public void accept(ApiResponse<AccountStats> response) throws Exception {
                        dismissProgress();
                        // A response counts only when the server reports success and also carries
                        // a result; a success with a null result falls through to the message
                        // toast.
                        if (response.isSuccess() && response.getResult() != null) {
                            balanceView.setText(AppUtils.formatMoney(response.getResult().getBalance()));
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        // Any thrown error ends here with the same network message, not only a
                        // lost connection.
                        showToastResource(R.string.network_not_connected);
                    }
                }));
    }
}
