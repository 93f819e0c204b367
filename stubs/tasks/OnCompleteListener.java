// Stand-in for the Play services Tasks API, which Maven Central does not serve: a small working
// replacement with only the members app.tasks.TaskUtils calls.
package tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
