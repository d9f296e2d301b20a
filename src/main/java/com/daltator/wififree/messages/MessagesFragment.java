package com.daltator.wififree.messages;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltator.wififree.R;
import com.daltator.wififree.home.HomeController;
import com.daltator.wififree.home.HomeFragment;
import com.daltator.wififree.utils.DaltatorPreferencesManager;

import java.util.Calendar;

/**
 * Hosts the list and detail fragments. Which of them exist depends on which containers the
 * inflated layout has.
 */
public class MessagesFragment extends HomeFragment implements MessagesInterface {
	
	public static final boolean FILTER_COUPONS = true;

	MessagesDetailFragment detail; // null if the layout has no detail container
	MessagesListFragment list; // null if the layout has no list container

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.messages_main, container, false);

        // Miramos si existe el padre del fragmento 'mensaje_detail_fragment'
        if (v.findViewById(R.id.fragmentMensajeDetail) != null) {
            detail = new MessagesDetailFragment();
            // The controller may change later. setHomeController forwards new values to the
            // children created here.
            detail.setHomeController(homeController);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentMensajeDetail, detail);
            transaction.commit();
        }

        // Miramos si existe el padre del fragmento 'mensajes_list_fragment'
        if (v.findViewById(R.id.fragmentMensajesList) != null) {
            list = new MessagesListFragment();
            list.setHomeController(homeController);
            list.setMainMessageFragment(this);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentMensajesList, list);
            transaction.commit();
        }

        return v;
    }

    @Override
	public void setHomeController(HomeController controller) {
        super.setHomeController(controller);
        if (list != null)
            list.setHomeController(controller);
        if (detail != null)
            detail.setHomeController(controller);
    }

    // Método que se le ejecutará al pulsar sobre un mensaje en MensajesListFragment
    @Override
	public void showDetailMessage(Message msg) {
		// Reuses the fragment registered as "messageDetail" so a second tap updates it. A new
		// instance draws its message in onActivityCreated, while an existing one needs
		// refreshView.
		MessagesDetailFragment mensajesDetail = (MessagesDetailFragment) homeController.findFragmentByTag("messageDetail");
		if (mensajesDetail == null) {
			mensajesDetail = new MessagesDetailFragment();
			mensajesDetail.setMessage(msg);
		}
		else {
			mensajesDetail.setMessage(msg);
			mensajesDetail.refreshView();
		}

        // With no detail container, the detail replaces the whole content. Otherwise it goes into
        // the detail pane.
        if (detail == null) {
            homeController.replaceContent(mensajesDetail, true, "messageDetail");
        }
        else {
            homeController.replaceFragment(R.id.fragmentMensajeDetail, mensajesDetail, true, "messageDetail");
        }
    }

    /**
     * Devuelve la fecha de la última petición de actualización de mensajes
     * @return Fecha de la última petición, o "1970-01-01 10:00:00" si no hay una válida
     */
    public static synchronized String getLastUpdateRequest() {
        // Obtenemos la fecha
        String lastRequest = DaltatorPreferencesManager.getStringValue("lastRequest", "1970-01-01 10:00:00");

        // Spaces and colons become dashes, and the result must give 6 fields: "2014-03-05
        // 09:15:00" gives 2014, 03, 05, 09, 15, 00. Anything else falls back to the 1970 default
        // so every message is requested again.
        if (lastRequest.replace(" ", "-").replace(":", "-").split("-").length != 6) {
            // Recargamos todos los mensajes
            lastRequest = "1970-01-01 10:00:00";
        }

        return lastRequest;
    }

    /**
     * Obtiene la fecha actual
     * @return Fecha actual en formato String YYYY-MM-DD HH:MM:SS
     */
    public static String getUpdateRequestNow() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, hence the +1. This is the same "yyyy-MM-dd HH:mm:ss" shape
        // that getLastUpdateRequest checks and itIsTimeToRefresh parses, in the device's default
        // time zone.
        return String.format("%d-%02d-%02d %02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    /**
     * Guarda la fecha de la última petición de actualización en las preferencias
     * @param lastRequest Fecha a almacenar
     */
    public static synchronized void saveUpdateRequest(String lastRequest) {
        // Guardamos la fecha en las preferencias
        DaltatorPreferencesManager.setStringValue("lastRequest" , lastRequest);
    }
}
