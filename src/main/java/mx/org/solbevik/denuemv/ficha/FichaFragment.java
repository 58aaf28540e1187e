package mx.org.solbevik.denuemv.ficha;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.imaging.blur.BlurUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import mx.org.solbevik.denuemv.MapsActivity;
import mx.org.solbevik.denuemv.R;
import mx.org.solbevik.denuemv.analytics.google.ScreenTracker;
import mx.org.solbevik.denuemv.api.BusinessDetails;
import mx.org.solbevik.denuemv.api.Establishment;
import mx.org.solbevik.denuemv.api.ApiClient.DetailsTask;
import mx.org.solbevik.denuemv.database.DatabaseHelper;
import mx.org.solbevik.denuemv.util.DeviceUtils;

/**
 * Fragmento que contiene información a cerca de un establecimiento.
 *
 * Este fragmento se utiliza para mostrar los detalles de un
 * establecimiento, por medio de varios campos que pueden o no mostrarse
 * según la información que se obtenga desde el WS.
 * Está hecho de tal manera que permita seleccionar un establecimiento y
 * posteriormente hacer las consultas al servicio, que mostraría la info
 * en un panel inferior una vez que se reciba.
 *
 * Métodos importantes:
 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
 * {@link #showFicha(Context, Establishment)}
 * Usado para poder mostrar en la ficha la información inicial de un
 * objeto {@code Establishment} y mostrar los demás datos con los parámetros
 * de un objeto {@code BusinessDetails}
 * {@link #showDetails(BusinessDetails)}
 *
 * @see android.os.AsyncTask
 */
public class FichaFragment extends Fragment {

    /**
     * View que que contiene todos los layouts de la ficha.
     */
    View rootView;

    /**
     * Panel deslizable en el parte inferior de la ventana.
     */
    private BottomSheetBehavior sheetBehavior;

    /**
     * Indica la densidad de recursos que dependen de esta, de acuerdo con
     * las dimensiones de la pantalla.
     */
    float density;

    /**
     * Layout que contiene el título que se muestra en la parte superior del
     * panel.
     */
    LinearLayout titleLayout;

    /**
     * Objeto establecimiento que contiene los datos iniciales que se
     * muestran en la ficha.
     */
    Establishment selected;

    /**
     * Layout que contiene el logotipo del negocio.
     */
    RelativeLayout logoFrame;

    /**
     * Carga de datos y progreso.
     */
    ProgressBar progressBar;

    /**
     * Contenedor cuya altura cambia al hacer scroll en la ficha.
     */
    RelativeLayout navFicha;

    /**
     * Texto de la parte superior de la ficha.
     */
    TextView navText;

    /**
     * Layout que contiene todos los demás, sin la información inicial del
     * objeto {@link #selected}.
     */
    ScrollView detailsScroll;

    /**
     * Botón en la parte superior de la ficha para añadir/quitar un
     * establecimiento a los favoritos.
     */
    ImageButton favButton;

    /**
     * Vista del panel inferior de la ficha.
     */
    View bottomSheet;

    /**
     * True si el fragmento está contenido en una tablet.
     *
     * Sirve para asignar algunas dimensiones a los componentes.
     */
    boolean isTablet;

    /**
     * Indica si la ficha muestra sus propios botones de cerrar, favoritos y
     * compartir.
     */
    boolean isTabletLandscape;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FichaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_ficha, container,
                false);

        // Read once when the view is created. isTablet selects the header sizes, and isTabletLandscape
        // decides whether the sheet's own buttons get wired.
        isTablet = DeviceUtils.isTablet(getActivity());
        isTabletLandscape = DeviceUtils.isTabletLandscape(getActivity());

        /* Obtenemos la densidad */
        DisplayMetrics metrics = getActivity().getApplication().getResources().getDisplayMetrics();
        density = metrics.density;

        /* Cardview que contiene el lay con todos los detalles del sitio */
        bottomSheet = rootView.findViewById(R.id.bottom_sheet);

        /* Panel deslizable para interactuar */
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);

        /* Contenedor de los detalles del negocio */
        navFicha = rootView.findViewById(R.id.nav_ficha);

        /* Barra de progreso mientras se cargan detalles */
        progressBar = rootView.findViewById(R.id.pb_detalles_ficha);

        detailsScroll = rootView.findViewById(R.id.sv_ficha_detalles);
        // The details stay hidden until a request succeeds, and the progress bar shows in the
        // meantime.
        detailsScroll.setVisibility(View.GONE);

        /* Imágen principal */
        final ImageView sheetImage = rootView.findViewById(R.id.image_bottom_sheet);

        /* Padre del título con nombre y dirección que aparece en scroll */
        final RelativeLayout titleBar = rootView.findViewById(R.id.rel_ficha_titulo);

        /* Texto aparecido en la parte superior al hacer scroll */
        navText = rootView.findViewById(R.id.ficha_nav_text);

        /* Contenedor del logo 'f' del negocio */
        logoFrame = rootView.findViewById(R.id.detalles_marco_logo);

        /* Textos de dirección y nombre */
        final TextView nameText = rootView.findViewById(R.id.tv_nom_estab);
        final TextView locationText = rootView.findViewById(R.id.tv_ubicacion);

        titleLayout = rootView.findViewById(R.id.ficha_titulo_layout);

        final TextView activityText = rootView.findViewById(R.id.tv_act_aco);

        // Close, favorite and share are wired only in read-only mode, which is why favButton can
        // stay null otherwise.
        if (isTabletLandscape) {
            /* Botones de compartir y añadir a favoritos */
            ImageButton closeButton = rootView.findViewById(R.id.close_ficha);
            favButton = rootView.findViewById(R.id.fav_ficha);
            ImageButton shareButton = rootView.findViewById(R.id.share_ficha);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MapsActivity) getActivity()).hideBottomSheet();
                }
            });

            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A true result shows the filled favorite icon, and false shows the empty one.
                    if (((MapsActivity) getActivity()).toggleFavorite(null)) {
                        favButton.setImageResource(R.drawable.menu_mapa_fav_full);
                    } else favButton.setImageResource(R.drawable.menu_mapa_fav);
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MapsActivity) getActivity()).shareEstablishment();
                }
            });
        }

        /* El texto de arriba no se muestra antes de KitKat */
        if(!DeviceUtils.isKitKatOrLater())
            navText.setVisibility(View.GONE);

        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                /* Conforme se va moviendo, cambia la opacidad y la posición
                 * de la imágen de fondo
                 */
                int alpha = Math.round(255*slideOffset);
                // Grey level for the secondary texts, ranging from 85 at offset 0 to 170 at offset
                // 1. At offset 0.5: round(42.5) + 85 = 128. The name uses alpha, from 0 to 255,
                // which is also 128 at offset 0.5.
                int textColor = Math.round(85 * slideOffset) + 85;
                sheetImage.setAlpha(slideOffset);

                // Title and logo fade with the slide only while the content is scrolled less than
                // 100 px. Beyond that, the scroll listener controls their alpha.
                if (bottomSheet.getScrollY() < 100){
                    titleLayout.setAlpha(slideOffset);
                    logoFrame.setAlpha(slideOffset);
                }

                /* Desplaza el título conforme se desliza el panel */
                titleBar.setY(150*slideOffset);

                locationText.setAlpha(1 - slideOffset);

                // Colours are only recomputed for positive offsets, so sliding below the collapsed
                // position leaves the last colours as they were.
                if (slideOffset > 0) {
                    nameText.setTextColor(Color.rgb(alpha, alpha, alpha));
                    locationText.setTextColor(Color.rgb(textColor,
                            textColor, textColor));
                    activityText.setTextColor(Color.rgb(textColor,
                            textColor, textColor));
                }
            }

            @Override
            public void onStateChanged(final View bottomSheet, int newState) {
                ((MapsActivity) getActivity()).onStateChanged(newState);
                // Collapsing resets the sheet: the spinner shows and the details are hidden, so
                // the next expansion shows the spinner until new data arrives.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    /* Reseteamos la vista cuando colapsa y le devolvemos su estado inicial */
                    ((MapsActivity) getActivity()).setPanelPending(false);
                    navText.setAlpha(0.0f);
                    logoFrame.setAlpha(0.0f);
                    logoFrame.setVisibility(View.GONE);
                    titleLayout.setAlpha(0.0f);
                    // Scrolls back to the top so the scroll listener sees mY = 0 on the next
                    // opening.
                    bottomSheet.scrollTo(0,0);
                    ((MapsActivity) getActivity()).setFabVisible(false);
                    progressBar.setVisibility(View.VISIBLE);
                    detailsScroll.setVisibility(View.GONE);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    ((MapsActivity) getActivity()).setFabVisible(true);
                    ((MapsActivity) getActivity()).setPanelPending(true);
                    logoFrame.setVisibility(View.VISIBLE);
                    selected = ((MapsActivity) getActivity())
                            .getSelectedEstablishment();
                    // With no selected establishment, no request is sent and the spinner stays
                    // visible.
                    if (selected == null) return;

                    /* Mandamos el id del negocio seleccionado a la tarea,
                      * que se encargará de hacer la consulta a la api.
                      */
                    new DetailsTask(getActivity(), getActivity().getApplication(),
                            selected.getId()) {
                        @Override
                        public void onDetailsLoaded(List<BusinessDetails> businessDetails) {
                            // An empty result only shows a toast. The spinner stays visible and
                            // the details stay hidden.
                            if (businessDetails.size() > 0){
                                showDetails(businessDetails.get(0));
                                progressBar.setVisibility(View.GONE);
                                detailsScroll.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(getActivity(), "Inténtelo nuevamente", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    //Se dispara el seguimiento de la ficha con Google Analytics
                    ScreenTracker mTracker = new ScreenTracker(getActivity().getApplication());
                    mTracker.sendScreen("Ficha de detalles");

                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    titleLayout.setAlpha(0.0f);
                }
            }
        });
        
        /* Listener para ocultar los detalles del titulo cuando se hace scroll */
        bottomSheet.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Every threshold below is in dp, so the sheet's pixel scroll is converted
                        // first. At density 2, a scroll of 300 px is 150 dp.
                        float mY = DeviceUtils.pxToDp(bottomSheet.getScrollY(), getActivity());
                        android.view.ViewGroup.LayoutParams layoutParams = navFicha.getLayoutParams();
                        if (mY <= 0) {
                            layoutParams.height =
                                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isTablet?350:250,
                                            getResources().getDisplayMetrics()));
                            navFicha.setLayoutParams(layoutParams);
                        }
                        
                        if ((mY > 0) && (mY < 240)) {
                            layoutParams.height =
                                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (isTablet?350:250) - mY,
                                            getResources().getDisplayMetrics()));
                            navFicha.setLayoutParams(layoutParams);
                        }

                        if (DeviceUtils.isKitKatOrLater()) {
                            if (mY > 160) {
                                layoutParams.height =
                                        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isTablet?104:90,
                                                getResources().getDisplayMetrics()));
                                navFicha.setLayoutParams(layoutParams);
                            }
                        } else {
                            // Before KitKat the phone bar shrinks to 0 dp, which matches navText
                            // being hidden on those versions.
                            if (mY > 260) {
                                layoutParams.height =
                                        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isTablet?104:0,
                                                getResources().getDisplayMetrics()));
                                navFicha.setLayoutParams(layoutParams);
                            }
                        }

                        if (mY <= 0) {
                            // The full title and logo come back only when getState() reports
                            // STATE_EXPANDED. A collapsed sheet at scroll 0 keeps the zero alphas
                            // set when it collapsed.
                            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                titleLayout.setAlpha(1.0f);
                                logoFrame.setAlpha(1.0f);
                                navText.setAlpha(0.0f);
                            }
                        }
                        if ((mY > 0) && (mY < 100)) {
                            // Linear cross-fade over the first 100 dp of scroll. At mY = 25 the
                            // title alpha is 0.75 and navText is 0.25.
                            titleLayout.setAlpha((float) (1 - (mY / 100.0)));
                            navText.setAlpha(1-titleLayout.getAlpha());
                        }
                        if (mY >= 100) {
                            titleLayout.setAlpha(0);
                            navText.setAlpha(1);
                        }
                    }
                });

        return rootView;
    }

    /**
     * Establecer los datos iniciales del establecimiento en la ficha.
     *
     * @param context Necesario para poder acceder a funciones del sistema.
     * @param establishment Establecimiento seleccionado
     */
    public void showFicha(final Context context, final Establishment establishment) {
        // Runs on every call, before the displayImage calls below, which need the global loader to
        // be initialized.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        selected = establishment;

        /* Imágen principal */
        final ImageView sheetImage = rootView.findViewById(R.id.image_bottom_sheet);

        /* Imágen de la versión expandida */
        final ImageView logoDetalles = rootView.findViewById(R.id.detalles_logo);

        TextView navTextView = rootView.findViewById(R.id.ficha_nav_text);

        /* Textos informativos del sitio */
        TextView nameText = rootView.findViewById(R.id.tv_nom_estab);
        TextView principalNameText = rootView.findViewById(R.id.tv_nom_principal);
        TextView locationText = rootView.findViewById(R.id.tv_ubicacion);
        TextView streetText = rootView.findViewById(R.id.detalles_calle);
        TextView colEntText = rootView.findViewById(R.id.detalles_colonia);

        /* StreetView de la versión expandida */
        final RelativeLayout streetView = rootView.findViewById(R.id.detalles_360_lay);
        final ImageView sView = rootView.findViewById(R.id.streetview_image);

        /* Manejador de la BD para los favoritos */
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());

        /* Actualizar el icono de favorito según la BD */
        ((MapsActivity)getActivity())
            .updateFavoriteIcon(databaseHelper.isFavorite(establishment.getId()));

        // favButton is only assigned when isTabletLandscape is true, so it is only touched under the same
        // condition.
        if (isTabletLandscape) {
            if (databaseHelper.isFavorite(establishment.getId())) {
                favButton.setImageResource(R.drawable.menu_mapa_fav_full);
            } else favButton.setImageResource(R.drawable.menu_mapa_fav);
        }

        /* Creamos un drawable que contendrá la imágen que se despliega cuando no
         * existe o no se puede cargar una.
         */
        Drawable empty = context.getResources()
                .getDrawable(R.drawable.imagen_vacia);

        /* Configuraciones para la carga de imágenes */
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                .resetViewBeforeLoading(true).showImageForEmptyUri(empty).showImageOnFail(empty)
                .showImageOnLoading(empty)
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();
        String key = context.getResources().getString(R.string.google_maps_key);
        String streetViewUrl = context.getResources().getString(R.string.google_api_url) + "maps/api/streetview?size=600x380&location="
                + String.valueOf(establishment.getLatitude()) + ","
                + String.valueOf(establishment.getLongitude()) + "&heading=130&key=" + key;

        imageLoader.displayImage(streetViewUrl, sheetImage,
                options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        /* Se obtiene una versión borrosa de la imágen cargada */
                        Bitmap b = BlurUtils.blur(bitmap, 10);

                        sheetImage.setImageBitmap(b);
                        sView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }

                });

        /* Se registra la url sin la clave de la API */
        Log.d("StreetView_image", streetViewUrl.substring(0, streetViewUrl.lastIndexOf("&key=")));

        //Cargar logotipo en imageview
        View.OnClickListener listenerLogo = null;
        // An empty logo URL shows the app icon and leaves listenerLogo null.
        if (!establishment.getLogoUrl().equals("")) {
            logoDetalles.setVisibility(View.VISIBLE);
            ((View) logoDetalles.getParent()).setVisibility(View.VISIBLE);
            // Semicolons are stripped from the logo URL, both here and in the click handler, so
            // both use the same address.
            imageLoader.displayImage(establishment.getLogoUrl().replace(";", ""), logoDetalles, options);

            /* Click en logotipo */
            listenerLogo = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MapsActivity) getActivity()).showFichaFragment(
                            establishment.getLogoUrl().replace(";", ""));
                }
            };
        } else {
            Drawable d = getResources().getDrawable(R.drawable.appicon);
            logoDetalles.setImageDrawable(d);
        }
        // Setting null here clears a logo click handler left over from a previous establishment
        // shown in the same views.
        logoDetalles.setOnClickListener(listenerLogo);

        /* Asignamos los valores a los textos */
        navTextView.setText(establishment.getName());

        nameText.setText(establishment.getName());
        principalNameText.setText(establishment.getName());
        // The short location line upper-cases only the street name, not the type.
        locationText.setText(establishment.getStreetType() + " "
                + establishment.getStreetName().toUpperCase());

        String street = establishment.getStreetType() + " " + establishment.getStreetName();
        // Numbers made only of blanks are skipped, but non-blank ones are appended untrimmed.
        // Street "Juárez" with type "AV", exterior "12" and interior "B" gives "AV Juárez #12-B".
        if (!establishment.getExteriorNumber().trim().equals(""))
            street += " #" + establishment.getExteriorNumber();
        if (!establishment.getInteriorNumber().trim().equals(""))
            street += "-" + establishment.getInteriorNumber();

        streetText.setText(street);
        colEntText.setText(establishment.getSettlementType() + " "
                + establishment.getSettlementName());

        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent street = new Intent(getContext(), StreetViewActivity.class);
                street.putExtra("position", new LatLng(establishment.getLatitude(),
                        establishment.getLongitude()));
                startActivity(street);
            }
        });

        /* Click en el cardview 'superior' para expandir los datos */
        RelativeLayout shortcutLayout = rootView.findViewById(R.id.shortcut_ficha);
        shortcutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapsActivity) getActivity()).expandFicha(establishment);
            }
        });

        if (isTabletLandscape) {
            selected = ((MapsActivity)getActivity())
                    .getSelectedEstablishment();
            if (selected == null) return;

            /* Mandamos el id del negocio seleccionado a la tarea,
             * que se encargará de hacer la consulta a la api.
             */
            new DetailsTask(getActivity(), getActivity().getApplication(),
                    selected.getId()) {
                @Override
                public void onDetailsLoaded(List<BusinessDetails> businessDetails) {
                    if (businessDetails.size() > 0){
                        showDetails(businessDetails.get(0));
                        progressBar.setVisibility(View.GONE);
                        detailsScroll.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(getActivity(), "Inténtelo nuevamente", Toast.LENGTH_SHORT).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Los datos obtenidos desde la API se reciben y se ordenan en los objetos
     * correspondientes de la ficha.
     *
     * @param details Se recibe un objeto con los campos rellenos.
     */
    public void showDetails(final BusinessDetails details) {
        /* Layout de la actividad del negocio */
        TextView activity = rootView.findViewById(R.id.tv_act_aco);

        /* LinearLayout y su TextView de cuenta de facebook */
        LinearLayout facebookLay = rootView.findViewById(R.id.detalles_fb_lay);
        TextView facebook = rootView.findViewById(R.id.detalles_facebook);

        /* LinearLayout y su TextView de cuenta de twitter */
        LinearLayout twitterLay = rootView.findViewById(R.id.detalles_twitter_lay);
        TextView twitter = rootView.findViewById(R.id.detalles_twitter);

        /* TextView correspondientes a los datos inferiores del negocio */
        TextView postalCode = rootView.findViewById(R.id.detalles_cp);
        TextView address = rootView.findViewById(R.id.detalles_ubicacion);

        /* LinearLayout y su TextView del número telefónico */
        LinearLayout phoneLay = rootView.findViewById(R.id.detalles_tel_lay);
        TextView phone = rootView.findViewById(R.id.detalles_tel);

        /* LinearLayout y su TextView de la página web */
        LinearLayout webLay = rootView.findViewById(R.id.detalles_web_lay);
        TextView web = rootView.findViewById(R.id.detalles_web);

        /* LinearLayout y su TextView del correo electrónico */
        LinearLayout emailLay = rootView.findViewById(R.id.detalles_email_lay);
        TextView email = rootView.findViewById(R.id.detalles_email);

        /* LinearLayout contenedor de las imágenes adjuntas del negocio */
        LinearLayout multimedia = rootView.findViewById(R.id.multimedia);

        /* Contenedores de las imágenes de la galería */
        RelativeLayout galeriaL1 = rootView.findViewById(R.id.galeria_1);
        RelativeLayout galeriaL2 = rootView.findViewById(R.id.galeria_2);
        RelativeLayout galeriaVerMas = rootView.findViewById(R.id.galeria_ver_mas);

        /* Igual que el anterior, este es un layout completo */
        LinearLayout galeria12 = rootView.findViewById(R.id.galeria_1_2);

        /* Y finalmente dentro de los anteriores, estan las vistas con las
         * imágenes.
         */
        ImageView imgGaleria1 = rootView.findViewById(R.id.img_galeria_1);
        ImageView imgGaleria2 = rootView.findViewById(R.id.img_galeria_2);
        /* Esta última muestra la tercera imágen o, si sólo hay dos, la
         * segunda.
         */
        ImageView imgGaleria3 = rootView.findViewById(R.id.galeria_3);

        /* TextView y LinearLayout correspondiente a la razón social del negocio. */
        LinearLayout razonLayout = rootView.findViewById(R.id.lay_razon);
        TextView razonSocial = rootView.findViewById(R.id.tv_razon);

        /* TextView relacionados al estrato empresarial */
        LinearLayout estratoLayout = rootView.findViewById(R.id.lay_estrato);
        TextView estratoNom = rootView.findViewById(R.id.tv_estrato);

        /* TextView con el tipo de establecimiento */
        TextView tipoEstablecimiento = rootView.findViewById(R.id.tv_tipo_establecimiento);

        /* TextView con la etiqueta "información adicional" */
        TextView infoAdicionalText = rootView.findViewById(R.id.info_adicional_tv);

        /* RelativeLayout con los datos de productos de ventaja */
        RelativeLayout ventajaLayout = rootView.findViewById(R.id.lay_ventaja);

        /* LinearLayout contendor de las imágenes de ventaja */
        LinearLayout ventajaImgLayout = rootView.findViewById(R.id.lay_images_ventaja);

        /* Layout de las marcas principales */
        RelativeLayout principalesLay = rootView.findViewById(R.id.lay_principales);
        TextView marcasAcceso = rootView.findViewById(R.id.tv_principales);

        RelativeLayout grupoLay = rootView.findViewById(R.id.lay_grupo);
        TextView grupoEmpresarial = rootView.findViewById(R.id.tv_grupo);

        /* Le otorgamos mayúsculas al texto del nombre de clase de actividad */
        activity.setText(details.getActivityName().toUpperCase());

        // The social links are only updated when an establishment is selected. Otherwise the
        // Facebook and Twitter rows keep their previous state.
        if (selected != null) {
            /* Configuraciones relacionadas con el link de Facebook */
            if (!details.getFacebook().equals("")) {
                facebookLay.setVisibility(View.VISIBLE);
                // Capitalizes only the first letter: "TACOS EL SOL" becomes "Tacos el sol en
                // Facebook". The name must not be empty.
                facebook.setText(selected.getName().substring(0, 1).toUpperCase()
                        + selected.getName().substring(1).toLowerCase() + " en Facebook");

                /* Click en el link, se abre el navegador con la url del negocio */
                facebookLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the link cannot be opened, the URL is shown in a dialog instead, so
                        // the user can still read it.
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(details.getFacebook()));
                            startActivity(browserIntent);
                        } catch (Exception e) {
                            AlertDialog.Builder builder;
                            // The Material dialog theme exists only from Lollipop on. Older
                            // versions use the default dialog theme.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                            } else {
                                builder = new AlertDialog.Builder(getContext());
                            }
                            builder.setTitle(R.string.facebook_link)
                                    .setMessage(details.getFacebook())
                                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(R.drawable.fb_icon)
                                    .show();
                        }
                    }
                });
            } else {
                facebookLay.setVisibility(View.GONE);
            }

            /* Y estas mismas pero con con Twitter */
            if (!details.getTwitter().equals("")) {
                twitterLay.setVisibility(View.VISIBLE);
                twitter.setText(selected.getName().substring(0, 1).toUpperCase()
                        + selected.getName().substring(1).toLowerCase() + " en Twitter");
                twitterLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same fallback as Facebook: the Twitter URL is shown in a dialog if
                        // opening it fails.
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(details.getTwitter()));
                            startActivity(browserIntent);
                        } catch (Exception e) {
                            AlertDialog.Builder builder;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                            } else {
                                builder = new AlertDialog.Builder(getContext());
                            }
                            builder.setTitle(R.string.twitter_link)
                                    .setMessage(details.getTwitter())
                                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(R.drawable.twitter_logo)
                                    .show();
                        }
                    }
                });
            } else {
                twitterLay.setVisibility(View.GONE);
            }
        }

        /* Código postal */
        if (!details.getPostalCode().equals("")) {
            postalCode.setText("CP: " + details.getPostalCode());
            postalCode.setVisibility(View.VISIBLE);
        } else {
            postalCode.setVisibility(View.GONE);
        }

        /* Dirección */
        if (!details.getAddress().equals("")) {
            address.setText(details.getAddress().toUpperCase());
            address.setVisibility(View.VISIBLE);
        } else {
            address.setVisibility(View.GONE);
        }

        /* Teléfono */
        if (!details.getPhone().equals("")) {
            phoneLay.setVisibility(View.VISIBLE);
            phone.setText(details.getPhone());
            phoneLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + details.getPhone()));
                    startActivity(callIntent);
                }
            });
        } else {
            phoneLay.setVisibility(View.GONE);
        }

        /* Página web */
        if (!details.getWebsite().equals("")) {
            webLay.setVisibility(View.VISIBLE);
            web.setText(details.getWebsite());
            webLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(details.getWebsite()));
                    startActivity(browserIntent);
                }
            });
        } else {
            webLay.setVisibility(View.GONE);
        }

        /* Correo electrónico */
        if (!details.getEmail().equals("")) {
            emailLay.setVisibility(View.VISIBLE);
            email.setText(details.getEmail());

            /* El evento de click */
            emailLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    /* Se envía con asunto y mensaje vacíos */
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{details.getEmail()});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                    // With no mail client installed, a toast is shown instead of crashing.
                    try {
                        startActivity(Intent.createChooser(emailIntent,
                                "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "Debes tener una " +
                                "aplicación cliente para correo.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            emailLay.setVisibility(View.GONE);
        }

        /* Creamos un drawable que contendrá la imágen que se despliega cuando no
         * existe o no se puede cargar una.
         */
        Drawable empty = getActivity().getResources().getDrawable(R.drawable.imagen_vacia);

        /* Configuraciones para la carga de imágenes */
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                .resetViewBeforeLoading(true).showImageForEmptyUri(empty).showImageOnFail(empty)
                .showImageOnLoading(empty)
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();

        /* Galería */
        if (details.getGalleryUrls().size() > 0) {
            multimedia.setVisibility(View.VISIBLE);

            /* Cargamos las imágenes desde su url */
            imageLoader.displayImage(details.getGalleryUrls().get(0), imgGaleria1, options);
            galeriaL1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent galleryIntent =
                            new Intent(getActivity(),
                                    GaleriaActivity.class);

                    // startIndex is the position in the URL list where GaleriaActivity starts.
                    galleryIntent.putExtra("startIndex", 0);
                    // putStringArrayListExtra needs an ArrayList, so the URL list is copied into
                    // one.
                    galleryIntent.putStringArrayListExtra("urls",
                            new ArrayList<>(details.getGalleryUrls()));
                    startActivity(galleryIntent);
                }
            });

            /* Verificar si hay una segunda imágen para mandarla a cargar */
            if (details.getGalleryUrls().size() > 1) {
                galeria12.setVisibility(View.VISIBLE);
                imageLoader.displayImage(details.getGalleryUrls().get(1), imgGaleria2, options);
                galeriaL2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent galleryIntent =
                                new Intent(getActivity(),
                                        GaleriaActivity.class);

                        galleryIntent.putExtra("startIndex", 1);
                        galleryIntent.putStringArrayListExtra("urls",
                                new ArrayList<>(details.getGalleryUrls()));
                        startActivity(galleryIntent);
                    }
                });
            }

            // With three or more images, the third goes into imgGaleria3 and "see more" opens at
            // index 2.
            if (details.getGalleryUrls().size() > 2) {
                galeriaL2.setVisibility(View.VISIBLE);
                imageLoader.displayImage(details.getGalleryUrls().get(2), imgGaleria3, options);

                /* Asignamos un evento click para mostrar la galería */
                galeriaVerMas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent galleryIntent =
                                new Intent(getActivity(),
                                        GaleriaActivity.class);

                        galleryIntent.putExtra("startIndex", 2);
                        galleryIntent.putStringArrayListExtra("urls",
                                new ArrayList<>(details.getGalleryUrls()));
                        startActivity(galleryIntent);
                    }
                });
            }

            /* Asignamos el evento click a la galería inferior y la cargamos */
            if (details.getGalleryUrls().size() == 1) { /*Si solo hay una imagen */
                galeria12.setVisibility(View.GONE);
            } else if (details.getGalleryUrls().size() == 2) { /* Si hay dos imagenes */
                imageLoader.displayImage(details.getGalleryUrls().get(1), imgGaleria3, options);
                galeriaL2.setVisibility(View.GONE);
                galeriaVerMas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent galleryIntent =
                                new Intent(getActivity(),
                                        GaleriaActivity.class);

                        galleryIntent.putExtra("startIndex", 1);
                        galleryIntent.putStringArrayListExtra("urls",
                                new ArrayList<>(details.getGalleryUrls()));
                        startActivity(galleryIntent);
                    }
                });
            }
        } else {
            multimedia.setVisibility(View.GONE);
        }

        /* Razón social */
        if (!details.getLegalName().equals("")){
            razonLayout.setVisibility(View.VISIBLE);
            razonSocial.setText(details.getLegalName());
        } else {
            razonLayout.setVisibility(View.GONE);
        }

        /* Estrato empresarial */
        if (!details.getStratum().equals("")) {
            estratoLayout.setVisibility(View.VISIBLE);
            estratoNom.setText(details.getStratum());
        } else {
            estratoLayout.setVisibility(View.GONE);
        }

        /* El tipo de establecimiento (solbevik) */
        tipoEstablecimiento.setText(details.getEstablishmentType());

        /* La etiqueta de Información Adicional */
        if (details.getAdvantageImages().size() == 0
                && details.getMainBrands().equals("")
                && details.getBusinessGroup().equals("")) {
            infoAdicionalText.setVisibility(View.GONE);
        } else {
            infoAdicionalText.setVisibility(View.VISIBLE);
        }

        /* Ventajas de competitividad */
        ImageView ventaja;
        // Cleared first so that repeated calls do not pile up icons from earlier establishments.
        ventajaImgLayout.removeAllViews();
        if (details.getAdvantageImages().size() > 0) {
            ventajaLayout.setVisibility(View.VISIBLE);

            for (final String url : details.getAdvantageImages()) {
                ventaja = new ImageView(getActivity());
                imageLoader.displayImage(url, ventaja, options);
                // Layout params take pixels: each icon is 60x60 px, with 8 px on the left and 12
                // px on the right.
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(60, 60);
                layoutParams.setMargins(8, 0, 12, 0);
                ventaja.setLayoutParams(layoutParams);
                ventajaImgLayout.addView(ventaja);

                /* Agregamos el click listener */
                ventaja.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In read-only mode, tapping an advantage icon does nothing.
                        if (!isTabletLandscape)
                            ((MapsActivity) getActivity()).showFichaFragment(url);
                    }
                });
            }
        } else {
            ventajaLayout.setVisibility(View.GONE);
        }

        /* Marcas principales */
        if (!details.getMainBrands().equals("")){
            principalesLay.setVisibility(View.VISIBLE);
            marcasAcceso.setText(details.getMainBrands());
        } else {
            principalesLay.setVisibility(View.GONE);
        }

        if (!details.getBusinessGroup().equals("")) {
            /* Colocando el texto del grupo empresarial */
            grupoLay.setVisibility(View.VISIBLE);
            grupoEmpresarial.setText(details.getBusinessGroup());
        } else {
            grupoLay.setVisibility(View.GONE);
        }
    }

    /**
     * @param state se pasaría un argumento en dependencia del estado en el
     *              que se encuentra el sheet.
     */
    public void setSheetState(int state) {
        // In read-only mode this method does nothing at all.
        if (!isTabletLandscape) {
            BottomSheetBehavior mBSBehavior = sheetBehavior;
            if (state == BottomSheetBehavior.STATE_COLLAPSED
                    |state == BottomSheetBehavior.STATE_EXPANDED) {
                // 70 dp converted to pixels, plus 0.5 before rounding. At density 2 this gives
                // round(140.5) = 141 px, and at density 1.5 it gives round(105.5) = 106 px.
                mBSBehavior.setPeekHeight(Math.round(70*density + 0.5f));
                bottomSheet.setAlpha(1.0f);
                ((MapsActivity) getActivity()).onFichaExpanded();
            }

            if (state == BottomSheetBehavior.STATE_HIDDEN) {
                mBSBehavior = sheetBehavior;
                mBSBehavior.setPeekHeight(0);
                // HIDDEN is not passed on as is. It becomes COLLAPSED after the peek value drops
                // to 0, and the sheet is also made transparent and scrolled back to the top.
                state = BottomSheetBehavior.STATE_COLLAPSED;
                bottomSheet.setAlpha(0.0f);
                bottomSheet.scrollTo(0,0);
                ((MapsActivity) getActivity()).onFichaCollapsed();
            }
            // Runs after the peek value is set. A hidden request arrives here rewritten as
            // STATE_COLLAPSED, with a zero peek value and alpha 0.
            mBSBehavior.setState(state);
        }
    }
}
