/* Stand-in for the device-control library's app description (id and name of an app on the device). */
package unnamed;

public class DialLaunchParams {
    private String id;
    private String name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
