/*
 * Main menu fragment that reads a user label and a seller code from its arguments and opens the
 * app's screens from image buttons. The label shows "Usuario:  " followed by the user argument.
 * coduser is forwarded to the order and client screens so they can work for that seller. Each
 * click handler builds its own intent with its own extras and starts the activity from the hosting
 * activity.
 */
package com.valvinix.ajeruremovilrokarpedido;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class Menu extends Fragment {

    private ImageButton pedidos, ventas, productos, cobros, historial, clientes, sincro, responsa;
    private TextView user;
    public String coduser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_menu, container, false);

        pedidos = (ImageButton) vista.findViewById(R.id.pedidos);
        ventas = (ImageButton) vista.findViewById(R.id.ventas);
        productos = (ImageButton) vista.findViewById(R.id.productos);
        cobros = (ImageButton) vista.findViewById(R.id.cobros);
        historial = (ImageButton) vista.findViewById(R.id.historial);
        clientes = (ImageButton) vista.findViewById(R.id.clientes);
        sincro = (ImageButton) vista.findViewById(R.id.sincro);
        responsa = (ImageButton) vista.findViewById(R.id.responsa);

        user = (TextView) vista.findViewById(R.id.user);
        // The host must set arguments before this view is created. A missing "user" key prints
        // "null" after the prefix.
        user.setText("Usuario:  "+this.getArguments().getString("user") );
        coduser = this.getArguments().getString("coduser");

        pedidos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ped = new Intent(getActivity(), PedidoActivity.class);
                ped.putExtra("coduser", coduser);
                // The order screen receives the label text itself, so the value includes the
                // "Usuario:  " prefix.
                ped.putExtra("user", user.getText().toString());
                startActivity(ped);

            }
        });

        clientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ped = new Intent(getActivity(), ClientesActivity.class);
                // Clients, products and sellers are opened here with coduso 1, while the login
                // screen opens the seller list with 2; the seller code goes out under the name
                // "numven".
                ped.putExtra("coduso", 1);
                ped.putExtra("numven", coduser);
                startActivity(ped);

            }
        });

        productos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ped = new Intent(getActivity(), ProductosActivity.class);
                ped.putExtra("coduso", 1);
                startActivity(ped);
            }
        });

        sincro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sync screen is started without extras.
                Intent ped = new Intent(getActivity(), Sincronizando.class);
                startActivity(ped);
            }
        });

        responsa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ped = new Intent(getActivity(), VendedoresActivity.class);
                ped.putExtra("coduso", 1);
                startActivity(ped);
            }
        });

        historial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ped = new Intent(getActivity(), HistorialPedido.class);
                startActivity(ped);
            }
        });

        return vista;
    }
}
