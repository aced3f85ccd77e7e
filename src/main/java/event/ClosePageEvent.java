package event;

public class ClosePageEvent extends Event2 {

    private String pageName;

    public ClosePageEvent(String pageName) {
        // Every instance carries the fixed name "closePage"; the page name is held separately.
        super("closePage");
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }
}
