package q0;

/** 替身：media3 MediaController.Builder.buildAsync 里的 lambda（混淆名 q0.w_2）：holder.setController。 */
public final class w_2 implements Runnable {
    public final session.C_2 holder;
    public final session.A_2 controller;
    public final int kind;

    public w_2(session.C_2 holder, session.A_2 controller, int kind) {
        this.holder = holder;
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        holder.setController(controller);
    }
}
