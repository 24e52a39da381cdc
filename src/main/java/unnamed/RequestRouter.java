package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

/**
 * Routes one response to a NavimoteClient callback chosen by the request name given at
 * construction. Exact names are compared with equals. "Buddies", "NavimoteLocate.aspx" and
 * "LongPoll.aspx" are matched by prefix, so any suffix after them still routes here.
 */
final class RequestRouter implements ResponseListener {

    private NavimoteClient handler;
    private String requestName = "";

    RequestRouter(NavimoteClient handler, String requestName) {
        this.handler = handler;
        this.requestName = requestName;
    }

    /**
     * A request name that matches no branch is dropped silently. Only the long-poll callback
     * receives the timestamp.
     */
    public final void onValue(String value, String source, long timestamp) {
        // Check the request name and route the response to the corresponding NavimoteClient method
        if (requestName.equals("GetMccMnc")) {
            handler.onMccMncResult(value, source);
        }
        if (requestName.equals("ReverseGeocode")) {
            handler.onReverseGeocodeResult(value, source);
            return;
        }

        if (requestName.equals("Upload") || requestName.equals("Upload.aspx")) {
            handler.deliverMessage(value, source);
            return;
        }

        if (requestName.equals("CheckNewVersion")) {
            handler.onVersionChecked(value, source);
            return;
        }

        if (requestName.equals("LocateMe") || requestName.equals("LocateMe.aspx")) {
            handler.handleLocateResponse(value, source);
            return;
        }

        // Buddies responses are KML. Each Placemark element becomes one Placemark, which takes its
        // label and timestamp from the name and its position from the Point; the entries go to
        // the tracker.
        if (requestName.startsWith("Buddies")) {
            // Parse the KML placemarks of the response into entries
            Vector entries = new Vector();
            // A null or empty value skips parsing and leaves the list empty.
            if (value != null && !value.equals("")) {
                ByteArrayInputStream stream = new ByteArrayInputStream(value.getBytes());
                try {
                    XmlTokenizer tokenizer = new XmlTokenizer(new LineReader(new InputStreamReader(stream)));
                    XmlDocument document = new XmlDocument();
                    document.parse(tokenizer);
                    // Placemarks are read from the root's first child. When that child is a
                    // Document element, they are read from its own first child instead.
                    XmlElement first = document.getRootElement().getChild(0);
                    XmlNode container = first;
                    if (first.getName().toLowerCase().equals("document")) {
                        container = container.getChild(0);
                    }
                    for (int i = 0; i < container.getChildCount(); i++) {
                        XmlElement placemark = container.getChild(i);
                        if (placemark.getName() != null && placemark.getName().equals("Placemark")) {
                            Placemark entry = new Placemark();
                            for (int j = 0; j < placemark.getChildCount(); j++) {
                                XmlElement child = placemark.getChild(j);
                                if (child.getName() != null && child.getName().equals("name")) {
                                    String text = child.getText();
                                    String label = "";
                                    // The last two space-separated words of the name are parsed as
                                    // the date and time, and the words before them form the label.
                                    // For example, "a b c d" gives the label "a b" and the date
                                    // text "c d". A name with fewer than two words throws, and the
                                    // catch below handles it.
                                    String[] parts = Utils.split(text, " ");
                                    for (int k = 0; k < parts.length - 2; k++) {
                                        label = label + parts[k] + " ";
                                    }
                                    if (label.length() > 0) {
                                        entry.position.setLabel(label.substring(0, label.length() - 1));
                                    }
                                    String dateText = parts[parts.length - 2] + " " + parts[parts.length - 1];
                                    Date date = Utils.parseDate(dateText);
                                    entry.position.setTimestamp(date.getTime());
                                }
                                if (child.getName() != null && child.getName().toLowerCase().equals("point")) {
                                    XmlElement coordinatesElement = child.getChild(0);
                                    String coordinates = coordinatesElement.getText();
                                    // The coordinates text is "longitude,latitude[,altitude]".
                                    // Longitude comes before the first comma and latitude runs to
                                    // the second comma, or to the end when there is no altitude.
                                    int comma = coordinates.indexOf(",");
                                    String longitudeText = coordinates.substring(0, comma);
                                    entry.position.setLongitude(Double.parseDouble(longitudeText));
                                    int end = coordinates.indexOf(",", comma + 1);
                                    String latitudeText = coordinates.substring(comma + 1, end < 0 ? coordinates.length() : end);
                                    entry.position.setLatitude(Double.parseDouble(latitudeText));
                                }
                            }
                            entries.addElement(entry);
                        }
                    }
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
            if (entries.size() > 0) {
                Placemark[] items = new Placemark[entries.size()];
                entries.copyInto(items);
                handler.callback.onItemsReceived(items);
            }

            return;
        }

        if (requestName.startsWith("NavimoteLocate.aspx")) {
            handler.onNavimoteLocateResult(value, source);
            return;
        }

        if (requestName.startsWith("LongPoll.aspx")) {
            handler.onLongPollResponse(value, source, timestamp);
            return;
        }

        if (requestName.equals("RegisterToken")) {
            handler.onTokenRegistered(value);
            return;
        }

        if (requestName.equals("EraseTokens")) {
            handler.onTokensErased(value);
        }

    }
}
