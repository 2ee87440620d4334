/*
 * Serializable holder for one withdrawal entry; callers fill and read its public fields directly,
 * and it performs no checks and derives no values.
 */
package unnamed;

import java.io.Serializable;

/**
 * One withdrawal: type 1 is a USDT payout (with its network and fee), else Alipay; status 2
 * processed, 3 verification failed, 4 account error, else in progress. Amounts in cents.
 */
public class WithdrawRecord implements Serializable {
    public String orderId;
    public int type;
    public String account;
    public double receivedAmount;
    public int networkType;
    public double fee;
    public String networkName;
    public int status;
    public long time;
    public int amount;
}
