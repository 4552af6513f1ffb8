package zentera.application.contacts.groups;

import java.util.ArrayList;
import java.util.List;

import zentera.application.contacts.ZenteraUser;

/**
 * Rappresenta un permesso di gruppo con gli utenti abilitati e negati
 */
public class GroupChatPermission {

	/**
	 * Permesso che permette di invitare utenti al gruppo
	 */
	public final static String PERMISSION_INVITE="perm-invite";
	/**
	 * Permesso che permette di cambiare il nome del gruppo
	 */
	public final static String PERMISSION_NAME="perm-name";
	/**
	 * Permesso che permette di cambiare l'immagine
	 */
	public final static String PERMISSION_IMAGE="perm-image";
	
	
	/**
	 * Both lists start empty and are never null, so the getters return an empty array when no user
	 * was added.
	 */
	private List<ZenteraUser> listAllowed;
	private List<ZenteraUser> listDenied;
	private String name;
	private boolean reset;

	public GroupChatPermission(String name, boolean reset){
		this.listAllowed=new ArrayList<ZenteraUser>();
		this.listDenied=new ArrayList<ZenteraUser>();
		this.name=name;
		this.reset=reset;
	}
	
	/**
	 * The reset flag defaults to false.
	 */
	public GroupChatPermission(String name) {
		this(name, false);
	}

	/**
	 * aggiunge un utente allla lista per cui il permesso e` abilitato
	 */
	public void addAllowedUser(ZenteraUser zenteraUser){
		this.listAllowed.add(zenteraUser);
	}
	/**
	 * aggiunge un utente allla lista per cui il permesso e` negato
	 */
	public void addDeniedUser(ZenteraUser zenteraUser){
		this.listDenied.add(zenteraUser);
	}
	/**
	 * ritorna la lista degli utenti per cui il permesso e` abilitato
	 */
	public ZenteraUser[] getAllowedUser(){
		// Each call returns a new array, so changing it does not change the list.
		return this.listAllowed.toArray(new ZenteraUser[this.listAllowed.size()]);
	}
	
	/**
	 * ritorna la lista degli utenti per cui il permesso e` negato
	 */
	public ZenteraUser[] getDeniedUser(){
		return this.listDenied.toArray(new ZenteraUser[this.listDenied.size()]);
	}
	
	/**
	 * ritorna il nome del permesso
	 */
	public String getName() {
		// GroupChatMember.addPermission turns only the three PERMISSION_ names into bits; any
		// other name adds none.
		return name;
	}
	/**
	 * ritorna il flag di reset del permesso
	 */
	public boolean reset(){
		return this.reset;
	}
	

}
