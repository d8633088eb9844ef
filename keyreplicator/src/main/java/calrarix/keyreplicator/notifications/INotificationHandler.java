/*
 * Callbacks that the notification servlet invokes for apply-complete and table-dirty requests.
 */
package calrarix.keyreplicator.notifications;

public interface INotificationHandler {

    public void onApplyComplete(String recipientChannel);
    public void onTableDirty(String recipientChannel, String tableName) ;
}
