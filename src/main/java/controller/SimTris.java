/*
 * Starts the application by building the model and a view that holds this controller, then
 * registers the view to observe the model. It also fetches another user's data from the model's
 * server through CommonFunctions.openURL.
 */
package controller;

import common.CommonFunctions;

import model.Model;
import model.User;

import view.View;

public class SimTris {
	private View view;

	private Model model = new Model();

	private String session;

	public static void main(String[] args) {
		new SimTris();
	}
	
	public SimTris(){
		view = new View(model, this);
		model.addObserver(view);
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
	public User getUserById(int id){
		// With no logged-in user, an empty session value is sent.
		String postData = "id="+id+"&session="+(model.hasUser() ? model.getUser().getSession() : "");
			String res = CommonFunctions.openURL(model.getServer() + "userdata.php", postData);
				// Only a response starting with "RC0" is turned into a User; any other response
				// gives null.
				if (res.startsWith("RC0")) {
				return new User(res,"");
			}else{
				return null;
			}
			
		
	}

}
