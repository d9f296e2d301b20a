package com.daltator.wififree.messages;

/**
 * Interfaz que debe interceptar la transición a la pestaña de detalle de mensajes desde la lista.
 *
 * @see com.daltator.wififree.messages.MessagesFragment
 * @see com.daltator.wififree.messages.MessagesListFragment
 */
public interface MessagesInterface {

	/**
	 * Muestra el detalle del mensaje que se le pasa por parámetro
	 * @param m Objeto Mensaje del que queremos mostrar el detalle
	 */
	void showDetailMessage(Message m);
}
