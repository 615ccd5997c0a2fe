/*
 * Shows a fixed profile options layout with no data of its own and reports a screen view each time
 * it resumes.
 */
package com.welrilix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;

public class PerfilOpcionesFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		

		// Nothing is read from or written to the inflated view here.
		return inflater.inflate(R.layout.fragment_perfil_opciones, container, false);
	}
	
	@Override 
	public void onResume(){ // After a pause OR at startup
	    super.onResume();
	    AppFideliza.getInstance().trackScreenView("Perfil Opcion Fragment");

	}

}
