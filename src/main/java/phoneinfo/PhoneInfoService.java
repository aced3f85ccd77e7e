package phoneinfo;

/**
 * The phone-info service the router provides (see PhoneInfoManager).
 */
public interface PhoneInfoService {
}
