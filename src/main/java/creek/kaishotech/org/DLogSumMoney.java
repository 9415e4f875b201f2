/*
 * Holds one row of getSumMoney: money receives the thing column and sum receives SUM(count).
 */
package creek.kaishotech.org;

class DLogSumMoney {

    public int money;
    public long sum;
}
