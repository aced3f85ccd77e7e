/*
 * Holds one host with its ip, plus ttl and time kept as strings that default to "0", and prints
 * every field in toString.
 */
package httpdns;

/**
 * httpdns解析
 */
public class DomainModel {
    public String host = "";    //host
    public String ip = "";  //ip
    public String ttl = "0"; //过期时间
    public String time = "0";

    @Override
    public String toString() {
        return "DomainModel{" +
                "host='" + host + '\'' +
                ", ip='" + ip + '\'' +
                ", ttl='" + ttl + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
