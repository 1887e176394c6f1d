/*
 * Stand-in for the shrunk support-library name android.support.v7.app.c (an AlertDialog), which no
 * published support library holds. Its builder c.a hands every call on to the real
 * android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c
{
    private c()
    {
    }

    public static class a
    {
        private final AlertDialog.Builder builder;

        public a(Context context)
        {
            builder = new AlertDialog.Builder(context);
        }

        /** setCancelable(true). */
        public a a()
        {
            builder.setCancelable(true);
            return this;
        }

        /** setView. */
        public a a(View view)
        {
            builder.setView(view);
            return this;
        }

        /** setPositiveButton with the platform's OK label. */
        public a a(DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setOnCancelListener. */
        public a a(DialogInterface.OnCancelListener listener)
        {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** setMessage. */
        public a b(String message)
        {
            builder.setMessage(message);
            return this;
        }

        /** setNegativeButton with the platform's Cancel label. */
        public a b(DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** create. */
        public Dialog b()
        {
            return builder.create();
        }
    }
}
