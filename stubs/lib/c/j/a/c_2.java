package c.j.a;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

/**
 * Stand-in (runtime permission library): answers each event with true when every permission is
 * granted, otherwise asks the activity for them and answers false.
 */
public class c_2 implements ObservableTransformer<Object, Boolean> {
    private final e_2 permissions;
    private final String[] names;

    public c_2(e_2 permissions, String[] names) {
        this.permissions = permissions;
        this.names = names;
    }

    @Override
    public ObservableSource<Boolean> apply(Observable<Object> upstream) {
        return upstream.map(event -> {
            if (permissions.a(names)) return true;
            permissions.b(names);
            return false;
        });
    }
}
