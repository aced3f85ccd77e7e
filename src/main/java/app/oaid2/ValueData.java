/*
 * Holds one provider reply: the id value, a status code and an expiry time in epoch milliseconds.
 */
package app.oaid2;

public class ValueData {

    String value;
    int code;
    long expiredTime;

    ValueData(String value, int code) {
        // The default expiry is one day ahead: 24*60*60*1000 = 86,400,000 ms added to the current
        // time.
        this.expiredTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
        this.value = value;
        this.code = code;
    }

    @Override
    public String toString() {
        return "ValueData{" +
                "value='" + value + '\'' +
                ", code=" + code +
                ", expired=" + expiredTime +
                '}';
    }
}
